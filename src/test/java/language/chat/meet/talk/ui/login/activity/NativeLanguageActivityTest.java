/*
 * Walks a new user's language setup under Robolectric, from NativeLanguageActivity through
 * TargetLanguageActivity to GreetAllActivity, then reads back from the backend what each step
 * saved. Rows are found by the LanguageBean in each shown rl_lang view's tag, and
 * assertListedOnceInGroupOrder checks a LanguageListAdapter for repeated ids and for letter groups
 * in A-F to S-Z order. Another test answers the native-language request without data and expects
 * the loading view gone.
 */
package language.chat.meet.talk.ui.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdario.common.api.ApiClient;
import com.obdario.common.model.LanguageBean;

import language.chat.meet.talk.R;
import language.chat.meet.talk.host.AppHost;
import language.chat.meet.talk.host.Backend;
import language.chat.meet.talk.host.Peer;
import language.chat.meet.talk.ui.home.activity.MainActivity;
import language.chat.meet.talk.ui.login.adapter.LanguageListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A new user's language setup, native then target, and the greeting of everyone it then lists. */
@RunWith(RobolectricTestRunner.class)
public class NativeLanguageActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @Before
    public void logIn() throws Exception {
        Backend.me(context);
    }

    /** Taps the list's row for the language. */
    private void choose(Activity screen, String language) {
        // Polls first because the list fills from a server answer; the lambda's result is not
        // kept, so row is looked up again to click it.
        assertTrue(Backend.waitFor(() -> row(screen, language) != null, 5000));
        row(screen, language).performClick();
    }

    private static View row(Activity screen, String language) {
        // Matches on the bean in the view's tag, not the row's text; the callers treat a null
        // result as no shown row for that language.
        return AppHost.shown(screen.getWindow().getDecorView(), R.id.rl_lang, tag -> language.equals(((LanguageBean) tag).getLanguage()));
    }

    private static String names(JSONArray languages) {
        // One entry prints as its language, e.g. a single Japanese entry gives "Japanese"; any
        // other length, empty included, prints the whole array so a failed assert shows it.
        return languages.length() == 1 ? languages.optJSONObject(0).optString("language") : languages.toString();
    }

    /** Each language is listed once, and after the first section the letter groups come in order. */
    public static void assertListedOnceInGroupOrder(LanguageListAdapter list) {
        // ids keeps distinct ids while rows counts every item, so a repeat makes them differ, e.g.
        // 30 rows against 29 ids.
        Set<Integer> ids = new HashSet<>();
        List<String> groups = new ArrayList<>();
        int rows = 0;
        for (int section = 0; section < list.getSectionCount(); section++) {
            for (int i = 0; i < list.getSectionItemCount(section); i++, rows++) {
                ids.add(list.getSectionItem(section, i).getId());
            }
            // Section 0 holds the popular languages and is skipped; each later section's first
            // item gives that section's group.
            if (section > 0) {
                groups.add(list.getSectionItem(section, 0).getGroup());
            }
        }
        assertEquals(rows, ids.size());
        assertEquals(List.of("A-F", "G-L", "M-R", "S-Z"), groups);
    }

    @Test
    public void nativeThenTargetAreSavedOnTheServer() throws Exception {
        Activity natives = host.start(new Intent(context, NativeLanguageActivity.class), 300);
        assertTrue(Backend.waitFor(() -> row(natives, "Japanese") != null, 5000));
        LanguageListAdapter list = (LanguageListAdapter) ((ListView) natives.findViewById(R.id.lvNativeLanguage)).getAdapter();
        assertEquals(6, list.getSectionItemCount(0));   // the popular ones, then the A-Z groups
        assertListedOnceInGroupOrder(list);
        // A fresh screen has nothing preselected.
        assertFalse(list.getSectionItem(0, 0).isSelected());

        row(natives, "Japanese").performClick();
        Activity targets = host.follow(300);
        assertEquals(TargetLanguageActivity.class, targets.getClass());
        assertEquals("Japanese", ((TextView) targets.findViewById(R.id.tvSelectedNative)).getText().toString());
        assertTrue(Backend.waitFor(() -> row(targets, "English") != null, 5000));
        ListView groups = targets.findViewById(R.id.lvTargetLanguage), keys = targets.findViewById(R.id.keyList);
        LanguageListAdapter targetList = (LanguageListAdapter) groups.getAdapter();
        assertEquals(targetList.getSectionCount(), keys.getAdapter().getCount());   // the index of the groups beside the list
        keys.performItemClick(null, 2, 2);   // jumps to the third group's header, and that key is marked
        host.follow(100);
        // Each earlier section takes its items plus one header row, so the third group's header is
        // at count0 + 1 + count1 + 1, e.g. 6 and 5 items put it at 13.
        assertEquals(targetList.getSectionItemCount(0) + 1 + targetList.getSectionItemCount(1) + 1, groups.getFirstVisiblePosition());
        assertTrue(keys.getChildAt(2).findViewById(R.id.tvLanguageKey).isSelected());
        // Goes back to the top group before looking for English.
        keys.performItemClick(null, 0, 0);
        choose(targets, "English");
        assertEquals(GreetAllActivity.class, host.follow(500).getClass());

        // The saved profile is read back from userCenter, independent of what the screens show.
        JSONObject info = Backend.call(cb -> ApiClient.INSTANCE.userCenter(context, cb)).data().getJSONObject("info");
        assertEquals("Japanese", names(info.getJSONArray("native")));
        assertEquals("English", names(info.getJSONArray("target")));
    }

    @Test
    public void languagesAnswerWithoutDataEndsTheLoading() throws Exception {
        Activity natives;
        // The answer carries a status and no data, and is in place only inside the block, so the
        // screen starts while it applies.
        try (AutoCloseable noData = Backend.answer("api/v2/getnative", 200, "{\"status\":{\"code\":0,\"msg\":\"\"}}")) {
            natives = host.start(new Intent(context, NativeLanguageActivity.class), 500);
        }
        assertFalse(natives.findViewById(R.id.lanLoadingView).isShown());
    }

    @Test
    public void greetAllGreetsEachListedPerson() throws Exception {
        Peer.create(context);
        Peer.create(context);
        Activity greet = host.start(new Intent(context, GreetAllActivity.class), 300);
        // Requests page 1 of the same list from the server to know whom the greeting should reach.
        JSONArray listed = Backend.call(cb -> ApiClient.INSTANCE.sayHelloNew(context, 1, cb)).data().getJSONArray("info");
        assertTrue(Backend.waitFor(() -> AppHost.shown(greet.getWindow().getDecorView(), R.id.tvWaveAll).size() == 1, 5000));

        greet.findViewById(R.id.tvWaveAll).performClick();
        assertEquals(MainActivity.class, host.follow(500).getClass());

        Set<String> greeted = new HashSet<>();
        // Lets the greetings reach the server before its stored IM states are read.
        Backend.waitFor(() -> false, 500);
        for (JSONObject state : Backend.server().store.imStates) {
            greeted.add(state.optString("im_to"));
        }
        for (int i = 0; i < listed.length(); i++) {
            String identify = listed.getJSONObject(i).getString("identify");
            assertTrue(identify, greeted.contains(identify));
            // Each listed person is expected to show status 2 once greeted.
            assertEquals(2, Backend.call(cb -> ApiClient.INSTANCE.getInfoById(context, identify, cb)).data().getInt("status"));
        }
    }
}
