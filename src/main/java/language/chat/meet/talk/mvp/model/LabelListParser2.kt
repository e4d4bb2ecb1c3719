package language.chat.meet.talk.mvp.model

import com.obdario.common.model.Label
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LabelListParser2 {
    @Throws(JSONException::class)
    fun parseLabels(labels: JSONArray): ArrayList<Label> {
        val result = ArrayList<Label>()
        (0 until labels.length()).forEach {
            // Every element must be a JSONObject; any other element type throws
            // ClassCastException, not JSONException. Missing keys default to 0 or "".
            val json = labels[it] as JSONObject
            val id = json.optInt("id")
            val tag = json.optString("tag")
            val color = json.optString("color")
            result.add(Label(id, tag, color))
        }
        return result
    }
}
