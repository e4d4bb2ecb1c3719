/*
 * Builds Label objects from JSON entries holding "id", "tag" and "color". The JSONObject overload
 * appends the "choosed" entries and then the "all_label" entries to one field list and returns
 * that list, while the JSONArray overload fills a fresh list on each call.
 */
package language.chat.meet.talk.mvp.model

import com.obdario.common.model.Label
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LabelListParser {
    /**
     * Never cleared, so a second call of the object overload also returns the earlier labels, and
     * a label listed in both arrays appears twice.
     */
    private val labels = ArrayList<Label>()

    fun parseLabels(json: JSONObject?): ArrayList<Label> {
        val choosedLabels = json?.optJSONArray("choosed")
        addLabels(choosedLabels)

        val allLabels = json?.optJSONArray("all_label")
        addLabels(allLabels)

        return labels
    }

    private fun addLabels(arr: JSONArray?) {
        if (null != arr) {
            for (i in 0 until arr.length()) {
                val json = arr.get(i) as JSONObject
                val id = json.optInt("id")
                val tag = json.optString("tag")
                val color = json.optString("color")
                labels.add(Label(id, tag, color))
            }
        }
    }

    @Throws(JSONException::class)
    fun parseLabels(labels: JSONArray): ArrayList<Label> {
        val result = ArrayList<Label>()
        (0 until labels.length()).forEach {
            val json = labels[it] as JSONObject
            val id = json.optInt("id")
            val tag = json.optString("tag")
            val color = json.optString("color")
            result.add(Label(id, tag, color))
        }
        return result
    }
}
