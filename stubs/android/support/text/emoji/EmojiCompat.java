/* Stand-in for the support library's EmojiCompat (support-emoji, not served by the registry): the
 * platform's own emoji font draws the emoji, so there is nothing to load or replace. */
package android.support.text.emoji;

public class EmojiCompat {

    /** What EmojiCompat is set up with. */
    public abstract static class Config {
    }

    private static EmojiCompat instance;

    /**
     * The config is ignored and no font is loaded, unlike the support library, whose init starts
     * loading the emoji font the config names.
     */
    public static EmojiCompat init(Config config) {
        if (instance == null) {
            instance = new EmojiCompat();
        }
        return instance;
    }
}
