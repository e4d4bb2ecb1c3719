/*
 * Runs MainActivity under Robolectric with native graphics, opened on the messages tab for a user
 * logged in before each test. Tests drive the tab bar, new intents and the push receivers, then
 * read the pager position through tab(); badgeOf searches a row's view tree for its first shown
 * QBadgeView so unread counts and their placement can be checked. Other tests bind the
 * recommendation adapter directly, destroy the activity while a delayed answer is pending,
 * register proxied push callbacks that remove themselves mid-delivery, and start and destroy
 * ImLoginService to see the IM login return or stay gone.
 */
package language.chat.meet.talk.ui.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.android.hms.agent.HuaweiPushRevicer;
import com.huawei.hms.support.api.push.PushReceiver;
import com.meizu.android.push.agent.MeiZuPushAgent;
import com.meizu.android.push.agent.MeizuPushMessageReceiver;
import com.obdario.common.adapter.base.CommonViewHolder;
import com.obdario.common.im.IMHelper;
import com.obdario.common.model.PersonBean;
import com.obdario.common.userprefs.PersonCache;
import com.obdario.verinland.page.PayPackageActivity;

import language.chat.meet.talk.ImLoginService;
import language.chat.meet.talk.R;
import language.chat.meet.talk.host.AppHost;
import language.chat.meet.talk.host.Backend;
import language.chat.meet.talk.host.Peer;
import language.chat.meet.talk.mvp.model.MeetListData;
import language.chat.meet.talk.ui.adapter.MeetAdapter;
import language.chat.meet.talk.ui.chat.activity.ChatMessageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import q.rorbin.badgeview.QBadgeView;

/** The main screen's messages tab, as a logged-in user sees it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * The logged-in user's JSON from Backend.me; its identify field addresses the peers' messages
     * to this user.
     */
    private JSONObject me;
    private Activity main;

    @Before
    public void openMessages() throws Exception {
        me = Backend.me(context);
        // The extra MSG_JUMP_TAB_INT 1 opens the pager on the messages tab; 300 lets the first
        // layout finish.
        main = host.start(new Intent(context, MainActivity.class).putExtra("MSG_JUMP_TAB_INT", 1), 300);
    }

    /**
     * Depth-first, parent before children, so found holds shown badges in tree order; a badge that
     * is not shown is skipped, but its children are still visited.
     */
    private static void badges(View view, List<QBadgeView> found) {
        if (view instanceof QBadgeView && view.isShown()) {
            found.add((QBadgeView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                badges(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * Returns null both when the id is not in the layout and when the row holds no shown badge,
     * which lets callers poll until one appears.
     */
    private QBadgeView badgeOf(int rowId) {
        List<QBadgeView> found = new ArrayList<>();
        View row = main.findViewById(rowId);
        if (row != null) {
            badges(row, found);
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private int tab() {
        // Pager index as the tests use it: 1 for messages, 2 for My, and 0 reached by the jump
        // extra 0 in the recommendation tests.
        return ((ViewPager) main.findViewById(R.id.mainPager)).getCurrentItem();
    }

    @Test
    public void tabsSwitchAndANotificationOpensTheMessagesTab() {
        assertEquals(1, tab());   // opened with MSG_JUMP_TAB_INT 1
        assertTrue(main.findViewById(R.id.tabMessage).isSelected());

        main.findViewById(R.id.tabMy).performClick();
        assertEquals(2, tab());
        assertTrue(main.findViewById(R.id.tabMy).isSelected());
        assertFalse(main.findViewById(R.id.tabMessage).isSelected());

        ((MainActivity) main).onNewIntent(new Intent(context, MainActivity.class).putExtra("MSG_JUMP_TAB_INT", 1));
        // A new intent carrying the extra moves the already open activity from tab 2 back to
        // messages.
        assertEquals(1, tab());
    }

    @Test
    public void recommendedPeopleOpenTheirChatAndSkippingWithoutPremiumOpensTheStore() throws Exception {
        // Creates a person for the recommendation list to show.
        Peer.create(context);
        main.findViewById(R.id.tabRecommend).performClick();
        ((MainActivity) main).onNewIntent(new Intent(context, MainActivity.class).putExtra("MSG_JUMP_TAB_INT", 0));
        View page = main.getWindow().getDecorView();
        assertTrue(Backend.waitFor(() -> !AppHost.shown(page, R.id.llItemRoot).isEmpty(), 5000));
        host.follow(200);
        assertFalse(((TextView) AppHost.shown(page, R.id.tvCountdownTime).get(0)).getText().toString().isEmpty());

        View first = AppHost.shown(page, R.id.llItemRoot).get(0);
        String name = ((TextView) first.findViewById(R.id.tvName)).getText().toString();
        first.performClick();
        Activity chat = host.follow(300);
        assertEquals(ChatMessageActivity.class, chat.getClass());
        // The chat receives the tapped person as the chat_object parcelable; matching names ties
        // the row to the chat it opened.
        assertEquals(name, ((PersonBean) chat.getIntent().getParcelableExtra("chat_object")).getName());

        // This user has no premium, so skipping the wait opens the store.
        AppHost.shown(page, R.id.tvSkipWait).get(0).performClick();
        assertEquals(PayPackageActivity.class, host.follow(300).getClass());
    }

    @Test
    public void recommendationsThatArriveAfterTheScreenClosedAreLeft() throws Exception {
        // The delay on guesslike lives inside try-with-resources, so it ends with the block; the
        // test passes when the late answer reaches the destroyed screen without throwing.
        try (AutoCloseable slow = Backend.late("api/v2/guesslike", 1000)) {
            ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class,
                    new Intent(context, MainActivity.class).putExtra("MSG_JUMP_TAB_INT", 0)).setup();
            closed.get().finish();
            // Walks the activity to the end of its life while the recommendation request is still
            // held back.
            closed.pause().stop().destroy();
            Backend.waitFor(() -> false, 2000);   // the answer comes to a fragment with no activity
        }
    }

    @Test
    public void aRecycledRecommendedRowShowsNoCountryOfThePersonBefore() throws Exception {
        // Ana has a native language and Ben an empty one, both with the same flag image.
        JSONArray people = new JSONArray().put(new JSONObject().put("name", "Ana").put("native", "Japanese").put("img", "flag.png"))
                .put(new JSONObject().put("name", "Ben").put("native", "").put("img", "flag.png"));
        MeetAdapter adapter = new MeetAdapter(main, new MeetListData(new JSONObject().put("info", people)), null);
        RecyclerView list = main.findViewById(R.id.rvRecommendList);
        // One holder of view type 12 is bound to position 2 and then 3, reused as scrolling would
        // recycle it; the test expects position 3 to be Ben.
        CommonViewHolder row = adapter.createViewHolder(list, 12);
        adapter.bindViewHolder(row, 2);
        adapter.bindViewHolder(row, 3);
        assertEquals("Ben", ((TextView) row.itemView.findViewById(R.id.tvName)).getText().toString());
        // Ben's empty native language must clear the country text left from the earlier bind.
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.tvCountryName)).getText().toString());
    }

    @Test
    public void notificationTapsOpenTheMessagesTab() {
        Bundle opened = new Bundle();
        opened.putInt("pushNotifyId", 7);
        // Each entry is one push receiver's notification-opened path.
        Runnable[] taps = {
                () -> new HuaweiPushRevicer().onEvent(context, PushReceiver.Event.NOTIFICATION_OPENED, opened),
                () -> new MeizuPushMessageReceiver().onNotificationClicked(context, null)};
        for (Runnable tap : taps) {
            // Switches to the My tab first, so landing on tab 1 afterwards proves the tap caused
            // it.
            host.current().findViewById(R.id.tabMy).performClick();
            tap.run();
            assertEquals(1, ((ViewPager) host.follow(300).findViewById(R.id.mainPager)).getCurrentItem());
        }
    }

    /** A push callback that on each call hands itself to the action. */
    private static <T> T callback(Class<T> type, Consumer<Object> action) {
        // Every interface call except equals and hashCode runs the action with the proxy itself
        // and returns null, so only void or object-returning methods can be called; identity
        // equality and hash let unRegisterPushCallback match the exact proxy that was registered.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    action.accept(self);
                    return null;
            }
        }));
    }

    @Test
    public void aPushCallbackThatUnregistersItselfLetsTheOthersHearTheEvent() {
        List<String> heard = new ArrayList<>();
        // The first callback on each receiver removes itself while the event is being delivered;
        // the one registered after it must still hear that event.
        HuaweiPushRevicer.registerPushCallback(callback(HuaweiPushRevicer.IPushCallback.class,
                self -> HuaweiPushRevicer.unRegisterPushCallback((HuaweiPushRevicer.IPushCallback) self)));
        HuaweiPushRevicer.IPushCallback huawei = callback(HuaweiPushRevicer.IPushCallback.class, self -> heard.add("huawei"));
        HuaweiPushRevicer.registerPushCallback(huawei);
        MeizuPushMessageReceiver.registerPushCallback(callback(MeiZuPushAgent.IPushCallback.class,
                self -> MeizuPushMessageReceiver.unRegisterPushCallback((MeiZuPushAgent.IPushCallback) self)));
        MeiZuPushAgent.IPushCallback meizu = callback(MeiZuPushAgent.IPushCallback.class, self -> heard.add("meizu"));
        MeizuPushMessageReceiver.registerPushCallback(meizu);

        // One event fired on each receiver, reaching both of its callbacks.
        new HuaweiPushRevicer().onPushState(context, true);
        new MeizuPushMessageReceiver().onRegister(context, "token");

        // Registration is static, so the listening callbacks are removed to keep them out of later
        // tests.
        HuaweiPushRevicer.unRegisterPushCallback(huawei);
        MeizuPushMessageReceiver.unRegisterPushCallback(meizu);
        // The order matches the order of the two fire calls above.
        assertEquals(List.of("huawei", "meizu"), heard);
    }

    @Test
    public void enteringStartsTheImKeepAlive() {
        // Starting MainActivity in setup should have recorded the keep-alive as the next started
        // service.
        assertEquals(ImLoginService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theImKeepAliveLogsBackInUntilItIsDestroyed() {
        // create() runs the service's onCreate without a start command.
        ServiceController<ImLoginService> keepAlive = Robolectric.buildService(ImLoginService.class).create();
        Backend.imLogout();
        // With the service alive, a forced logout is expected to be undone within the wait.
        assertTrue(Backend.waitFor(() -> !IMHelper.getInstance().isNotLoggedIn(), 5000));

        keepAlive.destroy();
        Backend.imLogout();
        // After destroy, 4500 of waiting gives any leftover retry time to run; the user must still
        // be logged out.
        Backend.waitFor(() -> false, 4500);
        assertTrue(IMHelper.getInstance().isNotLoggedIn());
    }

    /**
     * Left and right edges in screen pixels, e.g. x 40 and width 30 give {40, 70}.
     */
    private static int[] onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[]{at[0], at[0] + view.getWidth()};
    }

    @Test
    public void unreadCountsShowAsBadgesBesideTheRowsWords() throws Exception {
        Peer stranger = Peer.create(context);
        Peer asker = Peer.create(context);
        PersonBean pending = asker.person();
        // friendState 2 is cached for the asker before the message arrives, so the asker's message
        // counts under requests, ll_chat_apply, while the stranger's two messages make the chat
        // badge 2.
        pending.setFriendState(2);
        PersonCache.INSTANCE.savePerson(pending);
        asker.send(me.getString("identify"), Peer.text("Hi"));
        stranger.send(me.getString("identify"), Peer.text("Hello?"));
        stranger.send(me.getString("identify"), Peer.text("Anyone?"));

        // Polled because the badge appears only once messages land.
        assertTrue(Backend.waitFor(() -> badgeOf(R.id.rl_chat_layout) != null
                && badgeOf(R.id.rl_chat_layout).getBadgeNumber() == 2, 5000));
        host.follow(200);
        QBadgeView unread = badgeOf(R.id.rl_chat_layout);
        // A non-zero size shows the badge is drawn, not only attached.
        assertTrue(unread.getWidth() > 0 && unread.getHeight() > 0);
        QBadgeView requests = badgeOf(R.id.ll_chat_apply);
        assertEquals(1, requests.getBadgeNumber());
        TextView words = (TextView) ((ViewGroup) main.findViewById(R.id.ll_chat_apply)).getChildAt(0);
        // The request badge's left edge is at or right of the label's right edge, so it sits
        // beside the words without covering them.
        assertTrue(onScreen(requests)[0] >= onScreen(words)[1]);
    }

    @Test
    public void lostConnectionShowsTheNetworkBanner() {
        // A null active network reports no connection, and the broadcast makes registered
        // receivers check again.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.follow(100);

        View banner = main.findViewById(R.id.includeImStatus);
        assertTrue(banner.isShown());
        assertEquals(context.getString(R.string.network_disconnected), ((TextView) banner.findViewById(R.id.tvImDesc)).getText().toString());
    }
}
