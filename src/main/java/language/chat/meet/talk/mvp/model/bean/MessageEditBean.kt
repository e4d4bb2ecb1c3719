/*
 * Holds a primary text and a revised text, compared by value as a data class.
 */
package language.chat.meet.talk.mvp.model.bean

data class MessageEditBean(val primaryText: String, val reviseText: String)
