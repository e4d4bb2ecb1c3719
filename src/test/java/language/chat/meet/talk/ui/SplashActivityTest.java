package language.chat.meet.talk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.obdario.common.ui.PrefsUtil;

import language.chat.meet.talk.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the launcher activity counts launches and keeps the first one's time. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchIsCountedAndFirstLaunchTimeKept() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        new AppHost().start(launcher, 300);
        assertEquals(1, PrefsUtil.getValue(context, "APP_LAUNCH_COUNTS", 0));
        assertTrue(PrefsUtil.hasKey(context, "APP_FIRST_LAUNCH_TIME"));
        Object firstTime = PrefsUtil.getValue(context, "APP_FIRST_LAUNCH_TIME", 0L);

        new AppHost().start(launcher, 300);
        assertEquals(2, PrefsUtil.getValue(context, "APP_LAUNCH_COUNTS", 0));
        assertEquals(firstTime, PrefsUtil.getValue(context, "APP_FIRST_LAUNCH_TIME", 0L));
    }
}
