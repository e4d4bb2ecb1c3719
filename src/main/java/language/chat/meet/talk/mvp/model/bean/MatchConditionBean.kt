/*
 * Builds a match condition from a JSON object. It reads the id and the age bounds, then fills the
 * sex, language and label lists from their arrays in array order. The no-arg constructor, or a
 * null object, leaves zero ages and empty lists. A missing array just leaves its list empty.
 */
package language.chat.meet.talk.mvp.model.bean

import com.obdario.common.model.Label
import org.json.JSONObject

class MatchConditionBean() {
    private var conditionId = 0
    var minAge = 0
    var maxAge = 0
    /**
     * These lists are vals but stay mutable, and only the JSON constructor fills them.
     */
    val languages = ArrayList<LanguageRule>()
    val labels = ArrayList<Label>()
    val sexes = ArrayList<String>()

    constructor(jsonObject: JSONObject?) : this() {
        jsonObject?.let {
            conditionId = it.optInt("id")
            // The minimum age is read from the key "mix_age". A missing key gives 0.
            minAge = it.optInt("mix_age")
            maxAge = it.optInt("max_age")
            val sexArray =it.optJSONArray("sex")
            sexArray?.let {
                (0 until it.length()).forEach {
                    // Each sex element must be a String, or the cast throws.
                    val sex = sexArray[it] as String
                    sexes.add(sex)
                }
            }
            val language = it.optJSONArray("language_ids")
            language?.let {
                (0 until it.length()).forEach {
                    // Each language element must be a JSONObject. Missing fields fall back to 0,
                    // an empty string or false.
                    val lang = language[it] as JSONObject
                    val languageId = lang.optInt("language_id")
                    val langName = lang.optString("language")
                    val langImg = lang.optString("img")
                    val choose = lang.optBoolean("choosed")
                    val beanRule = LanguageRule(languageId, langName, langImg, choose)
                    languages.add(beanRule)
                }
            }
            val label = it.optJSONArray("labels")
            label?.let {
                (0 until it.length()).forEach {
                    // Each label element must be a JSONObject. A missing id gives 0, and a missing
                    // tag or color gives an empty string.
                    val lab = label[it] as JSONObject
                    val lid = lab.optInt("id")
                    val tag = lab.optString("tag")
                    val color = lab.optString("color")
                    // Labels parsed here get the fourth Label argument set to true, unlike
                    // LabelListParser's array form, which uses the three-argument form.
                    val beanLabel = Label(lid, tag, color, true)
                    labels.add(beanLabel)
                }
            }


        }
    }

}
