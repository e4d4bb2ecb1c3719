/*
 * Reads source, input and text strings from a JSON object. Only text is readable from outside.
 */
package language.chat.meet.talk.mvp.model.bean

import org.json.JSONObject

class TranslationTextBean(){
    private var source = ""
    private var input = ""
    var text = ""
        private set

    constructor(jsonObject: JSONObject?):this(){
        // A null object leaves all three fields empty, and each missing key also gives an empty
        // string.
        jsonObject?.let {
            source = it.optString("source")
            input = it.optString("input")
            text = it.optString("text")
        }
    }

}
