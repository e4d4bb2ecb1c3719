/*
 * Collects three view ids into one static int array, so code can loop over them or pick one by
 * index.
 */
package language.chat.meet.talk.widget.misc;

import language.chat.meet.talk.R;

public class ResourceIds {
    public static class Ids {
        public static final int[] ids = {R.id.tv_srl_pull_to, R.id.tv_srl_release_to, R.id.tv_srl_refresh_at};
    }
}
