package language.chat.meet.talk.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the stand-in server and points api.base.url at it,
 * launches the manifest's launcher activity with the real Application, follows the app until it settles, prints the screen it lands on and saves it as
 * target/screen.png. Not part of the test suite; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + Backend.server().baseUrl() + " (api.base.url)");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The run settles once 8000 ms pass with no new activity started.
        Activity screen = new AppHost().start(launcher, 8000);
        // The screen reached may already be finishing, and the output says so.
        System.out.println("Screen: " + screen.getClass().getName() + (screen.isFinishing() ? " (finished)" : ""));
        for (String text : AppHost.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        File png = new File("target/screen.png");
        AppHost.screenshot(screen, png);
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
