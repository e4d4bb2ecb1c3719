/*
 * Holds one language entry: an id, a name, an image and a mutable chosen flag. Equality and
 * hashing cover all four, so changing the flag changes both.
 */
package language.chat.meet.talk.mvp.model.bean

/**
 * Every argument has a default: id 0, empty strings and not chosen.
 */
class LanguageRule(val languageId:Int = 0, val language: String = "", val img: String = "", private var choosed: Boolean = false) {
    fun isChoosed(): Boolean {
        return choosed
    }

    fun setChoosed(choosed: Boolean) {
        this.choosed = choosed
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other is LanguageRule) {
            if (languageId == other.languageId && this.language == other.language && this.img == other.img && this.choosed == other.choosed)
                return true
        }
        return false
    }

    override fun hashCode(): Int {
        // Fields are folded in as hash*31+next. For example, id 2, not chosen, gives ((2*31 +
        // language hash)*31 + img hash)*31 + 0.
        var hashcode = languageId
        hashcode = hashcode * 31 + language.hashCode()
        hashcode = hashcode * 31 + img.hashCode()
        hashcode = hashcode * 31 + (if (choosed) 1 else 0)
        return hashcode
    }

    override fun toString(): String {
        return "LanguageRule(language_id=$languageId, language=$language, img=$img, choosed=$choosed)"
    }

}
