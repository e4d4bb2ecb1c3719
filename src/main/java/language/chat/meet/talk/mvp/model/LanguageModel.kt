package language.chat.meet.talk.mvp.model

import android.content.Context
import android.text.TextUtils
import com.obdario.common.model.LanguageBean
import language.chat.meet.talk.mvp.model.bean.LanguageResultBean
import org.json.JSONArray
import org.json.JSONObject

/**
 * 语言筛选业务逻辑处理者
 */
class LanguageModel {
    private val groupNames = ArrayList<String>()
    private val groupedLanguages = hashMapOf<String, java.util.ArrayList<LanguageBean>>()

    fun buildLanguageGroups(context: Context, recommendsGroup: String, recommends: JSONArray, languages: JSONArray): LanguageResultBean {
        // Only the names are cleared and the map is reused, so a later call appends to lists left
        // from an earlier one.
        groupNames.clear()
        groupLanguages(recommends, recommendsGroup)
        groupLanguages(languages, recommendsGroup)
        return LanguageResultBean(groupNames, groupedLanguages)
    }

    /**
     * 分组
     */
    fun groupLanguages(languages: JSONArray, defaultGroup: String) {
        for (i in 0 until languages.length()) {
            val language = LanguageBean(languages.get(i) as JSONObject)
            var group = ""
            // When a group name is given, every language goes into that one group and is marked
            // selected. The same name is passed for both arrays, so all languages are merged into
            // it.
            if (!TextUtils.isEmpty(defaultGroup)){
                language.isSelected = true
                group = defaultGroup
            }else{
                group = language.group
            }

            if (groupedLanguages.containsKey(group)) {
                val targetList = groupedLanguages[group]
                targetList?.add(language)
            } else {
                val targetList = ArrayList<LanguageBean>()
                targetList.add(language)
                groupNames.add(group)
                groupedLanguages[group] = targetList
            }
        }
    }

    /**
     * The recommended group comes first with unselected entries, and the remaining languages
     * follow under their own groups.
     */
    fun buildRecommendedGroups(context: Context, recommendsGroup: String, recommends: JSONArray, languages: JSONArray): LanguageResultBean {
        groupNames.clear()
        addRecommendedGroup(recommends, recommendsGroup)
        groupByLanguage(languages)
        return LanguageResultBean(groupNames, groupedLanguages)
    }

    private fun addRecommendedGroup(recommended: JSONArray, recommendsGroup: String) {
        val languages = ArrayList<LanguageBean>()
        for (i in 0 until recommended.length()) {
            val language = LanguageBean(recommended.get(i) as JSONObject)
            languages.add(language)
        }
        groupNames.add(recommendsGroup)
        // This replaces any earlier list under the same name, but a name already in the map from
        // before the clear is not added to groupNames twice.
        groupedLanguages[recommendsGroup] = languages
    }

    private fun groupByLanguage(json: JSONArray) {
        for (i in 0 until json.length()) {
            val language = LanguageBean(json.get(i) as JSONObject)
            val group = language.group
            if (groupedLanguages.containsKey(group)) {
                val targetList = groupedLanguages[group]
                targetList?.add(language)
            } else {
                val targetList = ArrayList<LanguageBean>()
                targetList.add(language)
                groupNames.add(group)
                groupedLanguages[group] = targetList
            }
        }
    }

}
