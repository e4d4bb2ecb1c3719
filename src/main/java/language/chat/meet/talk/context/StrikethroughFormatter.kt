/*
 * Shows a marked-up correction in a TextView with the markers removed and each marked segment
 * struck through in red. The text is split on @., and the odd-indexed pieces are the marked ones.
 * Their offsets in the joined string are summed from the piece lengths.
 */
package language.chat.meet.talk.context

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.widget.TextView

object StrikethroughFormatter {

    fun applyStrikethrough(textView: TextView, textContent: String) {
        textView.text = ""
        val list = textContent.split("@.")

        //拼接成为一个完整的字符串
        val content = MessageTextUtil.concatTrimmed(list)

        // Empty or blank text leaves the view cleared.
        if (TextUtils.isEmpty(content)) {
            return
        }

        //设置中划线
        val styledText = SpannableString(content)

        val length = list.size
        var displayPosition = 0
        var i = 0

        while (i < length) {
            // Example: "I @.goes@. home" splits into "I ", "goes" and " home". The span runs from
            // 2 to 6 and covers "goes". The last piece has no follower, so it gets no span.
            if (length > i.plus(1)) {
                val startStrikeThrough = displayPosition + list[i].length
                displayPosition = startStrikeThrough + list[i + 1].length
                // A span that falls outside the text makes setSpan throw, and the catch leaves
                // that segment unstyled.
                try {
                    styledText.setSpan(
                        StrikethroughSpan(), startStrikeThrough,
                        displayPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    styledText.setSpan(
                        ForegroundColorSpan(Color.parseColor("#DC5E5E")),
                        startStrikeThrough,
                        displayPosition,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                } catch (e: Throwable) {

                }
            }
            i += 2
        }

        textView.append(styledText)
    }
}
