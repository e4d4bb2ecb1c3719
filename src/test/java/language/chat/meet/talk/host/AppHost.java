package language.chat.meet.talk.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Plays the phone's part for the app under Robolectric: runs the main looper in step with real
 * time (so HTTP answers and timers arrive), starts each activity the app asks for, and reads back
 * what the screen shows.
 */
public class AppHost {

    private Activity current;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Starts the activity and follows the app until nothing happens for quietMillis. */
    public Activity start(Intent intent, long quietMillis) {
        launch(intent);
        return follow(quietMillis);
    }

    /** Runs the looper, starting every activity the app asks for, until it is quiet. */
    public Activity follow(long quietMillis) {
        // Quiet time is wall-clock time since the last activity started. Every new activity
        // restarts the count, so an app that keeps starting screens keeps this loop running.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMillis) {
            // Sleeping for real and then advancing the looper clock by the same 20 ms keeps the
            // two in step. Delayed posts fire about when they would on a phone, and answers from
            // network threads have time to arrive.
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {  // the rest are other apps' screens
                launch(next);
                quietSince = System.currentTimeMillis();
            }
        }
        // This is null if nothing has been launched on this host yet.
        return current;
    }

    public Activity current() {
        return current;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        try {
            // The intent must name an activity class on the test classpath; a missing class ends
            // the run with IllegalStateException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the new activity through create, start, resume and visible. The
            // activity under it is not paused here.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            // screens works as a stack whose last element is the front screen; back() relies on
            // that order.
            screens.add(screen);
            current = screen.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Back: the current screen finishes and the one under it comes to the front again. */
    public Activity back(long quietMillis) {
        // This needs at least two screens. With one, the get below throws
        // IndexOutOfBoundsException once the top is gone.
        ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
        // finish() comes before the teardown so the activity reports isFinishing() in its own
        // onPause and onDestroy.
        top.get().finish();
        top.pause().stop().destroy();
        ActivityController<? extends Activity> under = screens.get(screens.size() - 1);
        // The screen underneath was never paused when the next one started, so it is paused first;
        // that keeps the lifecycle order valid before onResume runs again.
        under.pause().resume();
        current = under.get();
        return follow(quietMillis);
    }

    /** The texts the activity's window shows. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view drops its whole subtree. The walk starts at the decor view, so
        // every ancestor has already passed this check.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The views with that id that are shown under root, in layout order. */
    public static List<View> shown(View root, int id) {
        List<View> found = new ArrayList<>();
        find(root, id, found);
        return found;
    }

    /** The first view with that id shown under root whose tag passes the test; null if none. */
    public static View shown(View root, int id, Predicate<Object> tag) {
        for (View view : shown(root, id)) {
            if (tag.test(view.getTag())) {
                return view;
            }
        }
        return null;
    }

    private static void find(View view, int id, List<View> found) {
        // isShown() also requires every ancestor to be visible. A hidden parent's children are
        // still walked but never match.
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // createBitmap refuses a zero width or height, which a window that has not been laid out
        // yet would give; 1×1 is the floor.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
