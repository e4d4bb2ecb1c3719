/*
 * Pairs a list of string keys with a map from key to LanguageBean lists, and gives it
 * content-based equality, hashing and a text form.
 */
package language.chat.meet.talk.mvp.model.bean

import com.obdario.common.model.LanguageBean

class LanguageResultBean(val mKeyList: ArrayList<String>, val mLangMap: HashMap<String, ArrayList<LanguageBean>>) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other is LanguageResultBean) {
            // Both the key list and the map must match by content. The same lists in a different
            // order are not equal.
            if (this.mKeyList == other.mKeyList && this.mLangMap == other.mLangMap)
                return true
        }
        return false
    }

    override fun hashCode(): Int {
        // The hash is the key list's hash times 31 plus the map's hash, so instances that are
        // equal hash alike.
        var hashcode = mKeyList.hashCode() * 31
        hashcode += mLangMap.hashCode()
        return hashcode
    }

    override fun toString(): String {
        return "LanguageResultBean(mKeyList=$mKeyList, mLangMap=$mLangMap)"
    }
}
