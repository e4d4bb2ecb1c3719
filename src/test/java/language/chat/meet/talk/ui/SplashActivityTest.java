/*
 * Starts the manifest's launcher activity through AppHost against the server from Backend, then
 * checks the saved prefs, the IM login state and the screen the app settles on. Tests that call
 * returningUser first register a phone and write the login prefs, so the launch takes the
 * returning user's path. The others see a first launch, which opens the guide. Each start waits up
 * to the given milliseconds for the app to settle.
 */
package language.chat.meet.talk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obdario.common.api.ApiClient;
import com.obdario.common.im.IMHelper;
import com.obdario.common.ui.PrefsUtil;
import com.obdario.common.userprefs.UserPrefs;
import com.obdario.verinland.page.PhoneLoginActivity;

import language.chat.meet.talk.R;
import language.chat.meet.talk.host.AppHost;
import language.chat.meet.talk.host.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the launcher activity counts launches and keeps the first one's time. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The real Application, whose prefs the app and the assertions share.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same intent the home screen would fire, so each start begins at the splash.
     */
    private final Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

    @Test
    public void launchIsCountedAndFirstLaunchTimeKept() {
        new AppHost().start(launcher, 300);
        // Prefs begin empty in each test, so a single start leaves the count at 1.
        assertEquals(1, PrefsUtil.getValue(context, "APP_LAUNCH_COUNTS", 0));
        assertTrue(PrefsUtil.hasKey(context, "APP_FIRST_LAUNCH_TIME"));
        // Read as Object so the check after the second launch compares the stored value whatever
        // its type.
        Object firstTime = PrefsUtil.getValue(context, "APP_FIRST_LAUNCH_TIME", 0L);

        new AppHost().start(launcher, 300);
        assertEquals(2, PrefsUtil.getValue(context, "APP_LAUNCH_COUNTS", 0));
        assertEquals(firstTime, PrefsUtil.getValue(context, "APP_FIRST_LAUNCH_TIME", 0L));
    }

    /** A user who logged in before: token on the server, login flag set, guide seen. */
    private JSONObject returningUser(String phone) {
        JSONObject login = Backend.newUser(context, phone);
        UserPrefs.INSTANCE.saveUserInfo(login, context);
        // With both flags set, the splash does not treat this as a first launch, which would open
        // the guide.
        PrefsUtil.putValue(context, "user_is_login", true);
        PrefsUtil.putValue(context, "IS_FIRST_LAUNCH", false);
        // Logs the IM out so that a logged-in IM after the launch shows that the splash logged it
        // in.
        Backend.imLogout();
        return login;
    }

    @Test
    public void returningUserGetsProfileAndSettingsSavedAndLogsInToIm() {
        returningUser("13700000001");
        // The name is set on the server and cleared locally, so Mia can only come back through the
        // profile the launch fetches.
        Backend.call(cb -> ApiClient.INSTANCE.updateUserCenter(context, "{\"name\":\"Mia\"}", cb));
        UserPrefs.INSTANCE.setUserName(context, "");

        new AppHost().start(launcher, 1000);

        assertEquals("Mia", UserPrefs.INSTANCE.getUserName(context));
        assertEquals(3, PrefsUtil.getValue(context, "ONLINE_SHARE_DAYS", 0));
        assertFalse(IMHelper.getInstance().isNotLoggedIn());
    }

    @Test
    public void tokenTheServerDoesNotKnowSendsToLogin() {
        returningUser("13700000002");
        // A token the server never issued, so the profile call is refused.
        UserPrefs.INSTANCE.setServerToken(context, "stale-token");

        Activity screen = new AppHost().start(launcher, 1000);

        assertEquals(PhoneLoginActivity.class, screen.getClass());
        assertTrue(IMHelper.getInstance().isNotLoggedIn());
    }

    @Test
    public void profileAnswerWithoutDataStillLeavesTheSplash() throws Exception {
        returningUser("13700000003");

        Activity screen;
        // The body carries a status but no data object; closing the answer restores the server's
        // own replies for later calls.
        try (AutoCloseable noData = Backend.answer("api/v2/usercenter", 200, "{\"status\":{\"code\":0,\"msg\":\"\"}}")) {
            screen = new AppHost().start(launcher, 5500);   // the IM login leads on by the splash timer
        }

        assertNotEquals(SplashActivity.class, screen.getClass());
    }

    @Test
    public void firstLaunchGuideEndsInLoginFromItsLastPage() {
        AppHost host = new AppHost();
        Activity guide = host.start(launcher, 500);
        assertEquals(TourGuideActivity.class, guide.getClass());
        ((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        // Lets the page change lay out before positions are read.
        host.follow(200);

        // The first shown view with that id.
        View start = AppHost.shown(guide.getWindow().getDecorView(), R.id.tvStart).get(0);
        View desc = ((View) start.getParent()).findViewById(R.id.tvDesc);
        int[] startAt = new int[2], descAt = new int[2];
        start.getLocationOnScreen(startAt);
        desc.getLocationOnScreen(descAt);
        assertTrue(startAt[1] >= descAt[1] + desc.getHeight());   // both show
        int[] dotsAt = new int[2];
        guide.findViewById(R.id.indicator).getLocationOnScreen(dotsAt);
        assertTrue(dotsAt[1] >= startAt[1] + start.getHeight());   // under Start, so under each page's text

        start.performClick();
        // Start leads straight to the phone login screen.
        assertEquals(PhoneLoginActivity.class, host.follow(300).getClass());
    }
}
