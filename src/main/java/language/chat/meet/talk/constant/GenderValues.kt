package language.chat.meet.talk.constant

/**
 * The genders a meeting can ask for, with the same codes as a profile's sex.
 */
object GenderValues {
    object GenderConstants {
        const val male = 1
        const val female = 2
        const val other = 3
    }

    /**
     * A meeting with no choice asks for other, code 3.
     */
    fun defaultGender() = GenderConstants.other
}
