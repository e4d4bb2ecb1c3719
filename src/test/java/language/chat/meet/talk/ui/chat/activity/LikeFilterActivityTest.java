/*
 * Drives the like-filter screen end to end under Robolectric. Each test seeds people on the test
 * backend with person, opens the screen from MainActivity through openFilter, then reads the list
 * through names() and row(). The tests cover gender and age filtering plus pull-to-refresh,
 * returning from a chat without a duplicate row, greeting until the quota sends the user to
 * PayPackageActivity, and the next page joining the list once when two greetings ask for it
 * together.
 */
package language.chat.meet.talk.ui.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obdario.common.api.ApiClient;
import com.obdario.common.model.PersonBean;
import com.obdario.common.userprefs.PersonCache;
import com.obdario.common.userprefs.UserPrefs;
import com.obdario.verinland.page.PayPackageActivity;

import language.chat.meet.talk.R;
import language.chat.meet.talk.host.AppHost;
import language.chat.meet.talk.host.Backend;
import language.chat.meet.talk.host.Peer;
import language.chat.meet.talk.ui.home.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** "Find people you like": the list from the server, its filters and saying hi within the day's quota. */
@RunWith(RobolectricTestRunner.class)
public class LikeFilterActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new AppHost per test instance, so activities started in one test are not followed in
     * another.
     */
    private final AppHost host = new AppHost();
    /**
     * Set by openFilter; names(), row() and the tests all read it, so openFilter must run before
     * any of them.
     */
    private Activity filter;

    @Before
    public void logIn() throws Exception {
        // Logs the test user in before every test, so the user exists before any Peer is created
        // or screen started.
        Backend.me(context);
    }

    /**
     * Sex and age go to Peer.create as strings; the tests rely on "2" passing the female filter
     * and "1" not, as Ann and Bob show.
     */
    private static Peer person(Context context, String name, String sex, String age) throws Exception {
        return Peer.create(context, new JSONObject().put("name", name).put("sex", sex).put("age", age));
    }

    /** Opens the main screen and taps "find people you like". */
    private void openFilter() {
        // The findLike button is polled for, not clicked at once, since it may not be shown yet
        // when start returns.
        Activity main = host.start(new Intent(context, MainActivity.class), 300);
        assertTrue(Backend.waitFor(() -> !AppHost.shown(main.getWindow().getDecorView(), R.id.findLike).isEmpty(), 5000));
        AppHost.shown(main.getWindow().getDecorView(), R.id.findLike).get(0).performClick();
        // The class check fails the test early if the tap opened something other than the filter
        // screen.
        filter = host.follow(500);
        assertEquals(LikeFilterActivity.class, filter.getClass());
        // Waits for the first fully shown name, so callers can read names() without racing the
        // first server answer.
        assertTrue(Backend.waitFor(() -> !names().isEmpty(), 5000));
    }

    /** The rows' names that show with room for their text. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (View view : AppHost.shown(filter.getWindow().getDecorView(), R.id.tv_stranger_name)) {
            TextView name = (TextView) view;
            // Drops names that are clipped or not laid out yet: a TextView of width 0 fails
            // against any non-empty text, e.g. 0 against a measured width of 18.
            if (name.getWidth() >= name.getPaint().measureText(name.getText().toString())) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The row that shows the name, scrolled to. */
    private View row(String name) {
        RecyclerView list = filter.findViewById(R.id.rv_list);
        // Scrolls one position at a time, waiting up to 50 after each, until the name shows in
        // full or the adapter's items run out; if it never shows, indexOf gives -1 and the get
        // below throws, failing the test.
        for (int i = 0; !names().contains(name) && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Backend.waitFor(() -> names().contains(name), 50);
        }
        View row = AppHost.shown(filter.getWindow().getDecorView(), R.id.tv_stranger_name).get(names().indexOf(name));
        // Climbs from the name view to its enclosing rl_talk_layout, so callers can click the
        // whole row or find siblings such as tvAge.
        while (row.getId() != R.id.rl_talk_layout) {
            row = (View) row.getParent();
        }
        return row;
    }

    private View popup() {
        // Reads the latest popup Robolectric recorded, so it must be called after the click that
        // opened it, and a later popup replaces it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Down, move and up along the bar's vertical middle, all stamped with the same time, so the
     * thumb jumps from `from` to `to` with no points between.
     */
    private void drag(View bar, float from, float to) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, bar.getHeight() / 2f, 0));
    }

    @Test
    public void genderAndAgeFiltersListOnlyMatchingPeople() throws Exception {
        person(context, "Ann", "2", "16");
        person(context, "Bob", "1", "16");
        person(context, "Cat", "2", "24");
        openFilter();

        filter.findViewById(R.id.llGender).performClick();
        // Gives the popup time to open and lay out before its views are looked up.
        host.follow(100);
        AppHost.shown(popup(), R.id.llLanguageRoot).get(1).performClick();   // female
        popup().findViewById(R.id.fl_confirm).performClick();
        host.follow(300);

        filter.findViewById(R.id.llAge).performClick();
        host.follow(100);
        View bar = popup().findViewById(R.id.rangeBar);
        // The thumb radius is taken as a quarter of the bar height and the track as the width less
        // one radius at each end, on which ages span 46 steps up to 60; dragging the upper thumb
        // from the right end to 4.5 steps in sets it to 18.5, keeping Ann at 16 and dropping Cat
        // at 24.
        float radius = bar.getHeight() / 4f, track = bar.getWidth() - 2 * radius;
        drag(bar, bar.getWidth() - radius, radius + track * 4.5f / 46);   // 60 down to 18.5
        popup().findViewById(R.id.fl_confirm).performClick();
        // Polls for the filtered answer before follow lets the remaining layout settle.
        assertTrue(Backend.waitFor(() -> names().contains("Ann"), 5000));
        host.follow(300);

        assertFalse(names().contains("Bob"));
        assertFalse(names().contains("Cat"));
        // A non-zero width shows the age view is laid out in Ann's row, not only present.
        assertTrue(row("Ann").findViewById(R.id.tvAge).getWidth() > 0);

        View refresh = filter.findViewById(R.id.filterRefresh);   // pulled down: the same filters again
        long now = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The up event lands 100 dp below the down, converted by display density, e.g. 200 px at
        // density 2.0: the pull the refresh view is expected to answer.
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10 + 100 * filter.getResources().getDisplayMetrics().density, 0));
        host.follow(500);
        // Exact equality proves the refresh kept both filters and did not list Ann twice.
        assertEquals(List.of("Ann"), names());
    }

    @Test
    public void backFromAChatKeepsThatPersonListedOnce() throws Exception {
        Backend.newServer();   // only these three to list
        Backend.me(context);
        Peer ana = person(context, "Ana", "2", "25");
        person(context, "Ben", "1", "25");
        person(context, "Chloe", "2", "25");
        PersonBean cached = ana.person();   // as a message from her leaves her: friendState 0
        cached.setName("Ana");
        // The renamed bean is cached before the screen opens, so it is in place when the list
        // comes back from the chat.
        PersonCache.INSTANCE.savePerson(cached);
        openFilter();

        row("Ana").performClick();
        Activity chat = host.follow(500);
        assertEquals(ChatMessageActivity.class, chat.getClass());
        chat.onBackPressed();
        host.back(100);
        // The chat's result is delivered by hand: receiveResult takes the intent the filter
        // started for a result plus the chat's own code and intent, so the filter's result
        // handling runs as on a device.
        shadowOf(filter).receiveResult(shadowOf(filter).getNextStartedActivityForResult().intent,
                shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
        host.follow(1000);

        List<String> names = names();
        assertTrue(names.contains("Ana"));
        // Equal set and list sizes mean no shown name is repeated.
        assertEquals(new HashSet<>(names).size(), names.size());
    }

    @Test
    public void sayHiGreetsUntilTheDaysQuotaIsUsedThenOpensTheStore() throws Exception {
        Peer first = person(context, "Dan", "1", "30");
        Peer eve = person(context, "Eve", "2", "30");
        // Nine copies of Dan's id, comma-joined, go out as friend requests in one call before the
        // screen opens, so the screen's first greeting still goes through and its second reaches
        // the store.
        String nine = "9,9,9,9,9,9,9,9,9".replace("9", String.valueOf(first.id));
        Backend.call(cb -> ApiClient.INSTANCE.addUserFriend(context, "{\"receive_uid\":\"" + nine + "\"}", cb));
        openFilter();

        row("Eve").findViewById(R.id.iv_talk_hello).performClick();
        // A greeted row leaves the list, so Eve's name disappearing signals the request went out.
        assertTrue(Backend.waitFor(() -> !names().contains("Eve"), 5000));
        // Reading Eve's friend list with her own token confirms the request reached the server
        // with the current user as sender.
        JSONObject asked = Backend.callAs(context, eve.token, cb -> ApiClient.INSTANCE.getUserFriendNew(context, cb)).data()
                .getJSONArray("friend_list").getJSONObject(0);
        assertEquals(UserPrefs.INSTANCE.getUserId(context), asked.getInt("id"));

        AppHost.shown(filter.getWindow().getDecorView(), R.id.iv_talk_hello).get(0).performClick();
        assertEquals(PayPackageActivity.class, host.follow(300).getClass());
        host.back(100);
        ((RecyclerView) filter.findViewById(R.id.rv_list)).getAdapter().notifyDataSetChanged();   // the rows drawn again
        // Redrawing the rows after the store closes must not open the store again; the filter
        // stays in front.
        assertEquals(LikeFilterActivity.class, host.follow(300).getClass());
    }

    @Test
    public void theNextPageJoinsTheListOnceWhateverTheTaps() throws Exception {
        Backend.newServer();   // only these twelve to list, ten a page
        Backend.me(context);
        for (int i = 10; i < 22; i++) {
            person(context, "P" + i, "2", "25");
        }
        openFilter();
        RecyclerView list = filter.findViewById(R.id.rv_list);
        // Each greeting removes the first row, taking page one from 10 rows to 9 and then 8.
        for (int left = 9; left >= 8; left--) {
            AppHost.shown(filter.getWindow().getDecorView(), R.id.iv_talk_hello).get(0).performClick();
            // Copied into rows because the lambda needs an effectively final value.
            int rows = left;
            assertTrue(Backend.waitFor(() -> list.getAdapter().getItemCount() == rows, 5000));
        }
        List<View> hellos = AppHost.shown(filter.getWindow().getDecorView(), R.id.iv_talk_hello);
        hellos.get(0).performClick();   // both ask for the next page before it comes
        hellos.get(1).performClick();

        assertTrue(Backend.waitFor(() -> list.getAdapter().getItemCount() == 8, 5000));   // 6 left and the 2 of page two
        host.follow(500);
        // Checked again after follow to catch a second copy of page two arriving late.
        assertEquals(8, list.getAdapter().getItemCount());
        list.scrollToPosition(7);
        host.follow(100);
        assertNotNull(list.findViewHolderForAdapterPosition(7));   // the appended rows are laid out
    }
}
