/* Stand-in for the support library's bundled emoji font configuration (support-emoji-bundled, not
 * served by the registry). */
package android.support.text.emoji.bundled;

import android.content.Context;
import android.support.text.emoji.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {
    /**
     * The context is ignored; the support library's version uses it to read the bundled font.
     */
    public BundledEmojiCompatConfig(Context context) {
    }
}
