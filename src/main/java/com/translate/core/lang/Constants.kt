package com.translate.core.lang

/**
 * Translation settings: received messages are translated into the inland edition's language.
 */
object Constants {
    /**
     * ISO 639-1 code for Chinese.
     */
    const val DEFAULT_LANGUAGE = "zh"
}
