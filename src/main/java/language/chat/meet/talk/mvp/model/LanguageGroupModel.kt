/*
 * Groups languages for a picker and puts the user's stored languages first. buildLanguageGroups
 * resets the three fields and loads the stored native or target list into its own selected group.
 * It then files the recommended list and the full server list under each language's group,
 * skipping ids that are already stored. groupNames keeps groups in first-seen order,
 * groupedLanguages maps each name to its list, and both feed the returned LanguageResultBean.
 */
package language.chat.meet.talk.mvp.model

import android.content.Context
import com.obdario.common.model.LanguageBean
import com.obdario.common.userprefs.UserPrefs
import language.chat.meet.talk.R
import language.chat.meet.talk.mvp.model.bean.LanguageResultBean
import org.json.JSONArray
import org.json.JSONObject

/**
 * 语言筛选业务逻辑处理者
 */
class LanguageGroupModel {
    /**
     * Holds groups in the order they were first met, so after a build the stored group is always
     * first.
     */
    private val groupNames = ArrayList<String>()
    /**
     * Ids of the stored languages; only addLocalLanguages fills it.
     */
    private val selectedIds = ArrayList<Int>()
    private val groupedLanguages = hashMapOf<String, java.util.ArrayList<LanguageBean>>()

    fun buildLanguageGroups(context: Context, type: Int, recommends: JSONArray, languages: JSONArray): LanguageResultBean {
        // Names, lists and selections from an earlier call are cleared.
        groupNames.clear()
        groupedLanguages.clear()
        selectedIds.clear()
        addLocalLanguages(context, type)
        groupLanguages(recommends)
        groupLanguages(languages)
        return LanguageResultBean(groupNames, groupedLanguages)
    }

    /**
     * 分组
     */
    fun groupLanguages(languages: JSONArray) {
        for (i in 0 until languages.length()) {
            val language = LanguageBean(languages.get(i) as JSONObject)
            // Example: with id 5 stored, a server entry with id 5 is skipped. Ids are not recorded
            // here, so a language in both server arrays is kept twice.
            if (selectedIds.contains(language.id)) {
                continue
            }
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

    /**
     * 添加用户已经添加的语言
     */
    fun addLocalLanguages(context: Context, type: Int) {
        var groupName = ""
        var listJson = ""
        // Only types 0 and 1 pick a group name and a stored list: 0 the native list, 1 the target
        // list.
        when (type) {
            0 -> {
                groupName = context.getString(R.string.native_language)
                listJson = UserPrefs.getUserNativeLang(context)
            }
            1 -> {
                groupName = context.getString(R.string.target_language)
                listJson = UserPrefs.getUserTargetLang(context)
            }
        }

        val localTarget = JSONArray(listJson)

        val languages = ArrayList<LanguageBean>()

        groupNames.add(groupName)
        groupedLanguages[groupName] = languages

        for (i in 0 until localTarget.length()) {
            val language = LanguageBean(localTarget.get(i) as JSONObject)
            language.isSelected = true
            languages.add(language)
            selectedIds.add(language.id)
        }
    }

}
