/*
 * Mutable text item with string fields. The type defaults to "2" and the others to empty.
 */
package language.chat.meet.talk.mvp.model.bean

class TextItemBean {
    var title = ""
    var subtitle = ""
    var content = ""
    var type = "2"
    var extra = ""
}
