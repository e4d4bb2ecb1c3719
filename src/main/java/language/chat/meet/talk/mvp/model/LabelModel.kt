/*
 * Converts labels between JSON and Label objects. parseLabelData reads the "choosed" and
 * "all_label" arrays, gives each label a random level, stores both lists in fields and returns
 * them in a LabelResultBean. The two remaining methods go the other way, writing a label list as
 * JSON array text or as a comma-separated id string.
 */
package language.chat.meet.talk.mvp.model

import com.obdario.common.model.Label
import language.chat.meet.talk.mvp.model.bean.LabelResultBean
import org.json.JSONArray
import org.json.JSONObject
import java.util.Random

class LabelModel {
    private var choosedLabels = ArrayList<Label>()
    private var allLabels = ArrayList<Label>()

    /**
     * Both keys must hold arrays, because the parse methods take a non-null JSONArray; each call
     * replaces the stored lists.
     */
    fun parseLabelData(jsonObject: JSONObject): LabelResultBean {
        val choosedLabels = jsonObject.optJSONArray("choosed")
        this.choosedLabels = parseChoosedLabels(choosedLabels)

        val allLabels = jsonObject.optJSONArray("all_label")
        this.allLabels = parseAllLabels(allLabels)

        return LabelResultBean(this.choosedLabels, this.allLabels)
    }

    fun parseChoosedLabels(labels: JSONArray): ArrayList<Label> {
        val choosedLabels = ArrayList<Label>()
        for (i in 0 until labels.length()) {
            val json = labels.get(i) as JSONObject
            val id = json.optInt("id")
            val tag = json.optString("tag")
            val color = json.optString("color")
            val label = Label(id, tag, color)
            // nextInt(5) yields 0 to 4 inclusive, and a new Random is made for each label.
            label.level = Random().nextInt(5)
            choosedLabels.add(label)
        }
        return choosedLabels
    }

    fun parseAllLabels(labels: JSONArray): ArrayList<Label> {
        val allLabels = ArrayList<Label>()
        for (i in 0 until labels.length()) {
            val json = labels.get(i) as JSONObject
            val id = json.optInt("id")
            val tag = json.optString("tag")
            val color = json.optString("color")
            val label = Label(id, tag, color)
            label.level = Random().nextInt(5)
            allLabels.add(label)
        }
        return allLabels
    }

    fun labelsToJson(labels: ArrayList<Label>?): String {
        // A null list gives an empty string, while an empty list gives "[]".
        if (null != labels) {
            val sb = StringBuilder()
            sb.append("[")
            for ((index, label) in labels.withIndex()) {
                // For id 3, tag "a" and color "red" this gives {"id": 3,"tag": "a","color":
                // "red"}; the index check puts commas only between entries.
                val json = "{\"id\": ${label.id}," +
                        "\"tag\": \"${label.tag}\"," +
                        "\"color\": \"${label.color}\"}"
                sb.append(json)
                if (index < labels.size - 1) {
                    sb.append(",")
                }
            }
            sb.append("]")
            return sb.toString()
        }
        return ""
    }

    /**
     * Ids 3 and 7 give "3,7"; a null or empty list gives an empty string.
     */
    fun labelIdsToString(labels: ArrayList<Label>?): String {
        if (null != labels) {
            val sb = StringBuilder()
            for ((index, label) in labels.withIndex()) {
                val id = label.id.toString()
                sb.append(id)
                if (index < labels.size - 1) {
                    sb.append(",")
                }
            }
            return sb.toString()
        }
        return ""
    }

}
