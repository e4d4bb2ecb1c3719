/*
 * Sorts languages from two server arrays into named groups for display. Both build methods clear
 * the fields and then fill groupNames, in first-seen order, and groupedLanguages, a name-to-list
 * map, which go into a LanguageResultBean. buildLanguageGroups puts every recommended language
 * into one named group and marks it selected, unless the name is empty. buildRecommendedGroups
 * always uses that group for the recommended ones and leaves them unmarked. All other languages go
 * into the group they name themselves.
 */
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
        // Names and lists from an earlier call are cleared. The recommended languages go into
        // recommendsGroup, the others into their own groups.
        groupNames.clear()
        groupedLanguages.clear()
        groupLanguages(recommends, recommendsGroup)
        // The empty name makes groupLanguages fall back to each language's own group.
        groupLanguages(languages, "")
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
            // selected.
            if (!TextUtils.isEmpty(defaultGroup)){
                language.isSelected = true
                group = defaultGroup
            }else{
                group = language.group
            }

            // A known group gets the language appended, and a new group is also recorded in
            // groupNames. Example: groups A, B, A give names [A, B], with A holding two entries.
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

    fun buildRecommendedGroups(context: Context, recommendsGroup: String, recommends: JSONArray, languages: JSONArray): LanguageResultBean {
        groupNames.clear()
        groupedLanguages.clear()
        // The recommended group is created first, so it leads groupNames, and a later language
        // whose group has the same name is appended to it.
        addRecommendedGroup(recommends, recommendsGroup)
        groupByLanguage(languages)
        return LanguageResultBean(groupNames, groupedLanguages)
    }

    /**
     * An empty name is still used as the key here, unlike in groupLanguages.
     */
    private fun addRecommendedGroup(recommended: JSONArray, recommendsGroup: String) {
        val languages = ArrayList<LanguageBean>()
        for (i in 0 until recommended.length()) {
            val language = LanguageBean(recommended.get(i) as JSONObject)
            languages.add(language)
        }
        groupNames.add(recommendsGroup)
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
