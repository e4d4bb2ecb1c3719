/*
 * Walks a freshly logged-in user through FillInUserInfoActivity's three pages. The pages are name
 * and photo, then sex and birth year, then languages, with checks that keep the pager on a page
 * until its answers pass. The photo comes from the album or the camera and goes through a crop,
 * and the uploaded avatar URL lands in both the wizard's answers and the prefs. The requests the
 * page starts for a result are answered by hand through Robolectric's shadow. Some tests build
 * their own wizard with an ActivityController, so they can recreate or destroy it. The last test
 * sends the answers, lands in MainActivity and reads the profile back from the server.
 */
package com.obdario.verinland.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.obdario.common.api.ApiClient;
import com.obdario.common.model.LanguageBean;
import com.obdario.common.userprefs.UserPrefs;
import com.obdario.common.weiget.NoneSwipeableViewPager;
import com.obdario.verinland.R;

import language.chat.meet.talk.host.AppHost;
import language.chat.meet.talk.host.Backend;
import language.chat.meet.talk.ui.home.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;

/** The sign-up wizard, step by step, as a freshly logged-in user fills it in. */
@RunWith(RobolectricTestRunner.class)
public class SignUpWizardTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Holds whichever wizard the test drives: the one AppHost started, or one built by ownWizard.
     * A recreate replaces it with the new instance.
     */
    private FillInUserInfoActivity wizard;

    @Before
    public void newUserOpensWizard() {
        // Gives each run its own number. For example, a nanoTime ending in 4321 gives 4321 + 10000
        // = 14321, so the number is "139000014321".
        UserPrefs.INSTANCE.saveUserInfo(Backend.newUser(context, "1390000" + (System.nanoTime() % 10000 + 10000)), context);
        // Both permissions are granted up front, so the album, camera and crop paths are not
        // stopped by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        wizard = (FillInUserInfoActivity) host.start(new Intent(context, FillInUserInfoActivity.class), 500);
    }

    private int page() {
        // Pager index: 0 is name and photo, 1 is sex and age, and 2 is languages, as the tests
        // below check.
        return ((NoneSwipeableViewPager) wizard.findViewById(R.id.viewpager)).getCurrentItem();
    }

    private void tap(int id) {
        wizard.findViewById(id).performClick();
        host.follow(100);
    }

    /** The request the page last started for a result, answered as the other app would. */
    private Intent answer(Intent data) {
        // getNext takes the request off the queue, so the next call to answer or peek sees the
        // request started after it.
        Intent request = shadowOf(wizard).getNextStartedActivityForResult().intent;
        // The cast picks the Activity shadow, which can deliver the result.
        shadowOf((Activity) wizard).receiveResult(request, Activity.RESULT_OK, data);
        host.follow(100);
        return request;
    }

    private void pickFromAlbumAndCrop(boolean cropWritesFile) throws Exception {
        tap(R.id.imgHeader);
        PhotoNameSelectDialog dialog = (PhotoNameSelectDialog) wizard.getSupportFragmentManager().findFragmentByTag("upload_head_dialog");
        dialog.getView().findViewById(R.id.tvAbulm).performClick();
        host.follow(100);
        // The album is answered with a content URI, and the page reacts by starting the crop.
        Intent album = answer(new Intent().setData(Uri.parse("content://media/external/images/1")));
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // The crop request is only peeked at here, so answer(null) below can still take it.
        Intent crop = shadowOf(wizard).peekNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // When true, something is written where the crop was told to put its output, so the page
        // finds a non-empty file. When false, the output file is left absent.
        if (cropWritesFile) {
            File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            }
            out.deleteOnExit();
        }
        // The crop is answered with no data, so the page has to rely on the output file alone.
        answer(null);
    }

    @Test
    public void stepOneNeedsNameAndUploadedCroppedPhoto() throws Exception {
        ((EditText) wizard.findViewById(R.id.edtName)).setText("Mia");
        // A name alone is not enough: without a photo the page shows the photo toast and stays on
        // page 0.
        tap(R.id.tvGoOn);
        assertEquals(context.getString(R.string.txt_select_user_head), ShadowToast.getTextOfLatestToast());
        assertEquals(0, page());

        pickFromAlbumAndCrop(false);
        // A crop that wrote nothing gives the not-found-photo toast.
        assertEquals(context.getString(R.string.not_find_photo), ShadowToast.getTextOfLatestToast());
        tap(R.id.tvGoOn);   // a crop that wrote nothing is no photo
        assertEquals(context.getString(R.string.txt_select_user_head), ShadowToast.getTextOfLatestToast());
        assertEquals(0, page());

        pickFromAlbumAndCrop(true);
        // The upload runs asynchronously, so the test waits up to 5 s for its answer to land in
        // the answers.
        Backend.waitFor(() -> wizard.getAnswers().containsKey("photo"), 5000);
        assertTrue(wizard.getAnswers().get("photo").startsWith(Backend.server().baseUrl()));
        // The uploaded URL is also saved as the user's picture in the prefs.
        assertEquals(wizard.getAnswers().get("photo"), UserPrefs.INSTANCE.getUserPic(context));

        ((EditText) wizard.findViewById(R.id.edtName)).setText("Mia!");
        tap(R.id.tvGoOn);
        assertEquals(context.getString(R.string.txt_name_format_error), ShadowToast.getTextOfLatestToast());
        ((EditText) wizard.findViewById(R.id.edtName)).setText("Mia");
        tap(R.id.tvGoOn);
        // With a valid name and an uploaded photo, the pager moves to page 1 and the name is kept.
        assertEquals(1, page());
        assertEquals("Mia", wizard.getAnswers().get("name"));
    }

    /** A wizard of the test's own, so that the test can take it down. */
    private ActivityController<FillInUserInfoActivity> ownWizard() {
        // Built outside AppHost, so AppHost's back stack does not track it and the test alone
        // controls its lifecycle.
        ActivityController<FillInUserInfoActivity> screen = Robolectric.buildActivity(FillInUserInfoActivity.class).setup();
        wizard = screen.get();
        return screen;
    }

    @Test
    public void cameraShotGoesToCropThroughFileProviderEvenAfterThePageWasRecreated() {
        ActivityController<FillInUserInfoActivity> screen = ownWizard();
        tap(R.id.imgHeader);
        PhotoNameSelectDialog dialog = (PhotoNameSelectDialog) wizard.getSupportFragmentManager().findFragmentByTag("upload_head_dialog");
        dialog.getView().findViewById(R.id.tvCamera).performClick();
        host.follow(100);
        Intent camera = shadowOf(wizard).getNextStartedActivityForResult().intent;
        // The new instance must still know where the camera was told to write.
        screen.recreate();   // the system took the page down while the camera app was open
        wizard = screen.get();
        // The result goes to the recreated instance, carrying the request from the old one.
        shadowOf((Activity) wizard).receiveResult(camera, Activity.RESULT_OK, null);
        host.follow(100);
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The shot is handed over as a content URI from the app's own fileProvider authority.
        assertEquals(context.getPackageName() + ".fileProvider", shot.getAuthority());
        // The crop is started on that same URI.
        assertEquals(shot, shadowOf(wizard).peekNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void anAvatarUploadAnsweredAfterTheWizardClosedIsStillKept() throws Exception {
        ActivityController<FillInUserInfoActivity> screen = ownWizard();
        // Backend.late on the upload path with 1000 ms makes its answer come after the wizard is
        // torn down below. The try block closes it again at the end.
        try (AutoCloseable slow = Backend.late("api/v2/user/uploadavatar", 1000)) {
            pickFromAlbumAndCrop(true);
            wizard.finish();
            screen.pause().stop().destroy();
            // The picture in the prefs still changes to a server URL once the late answer comes.
            assertTrue(Backend.waitFor(() -> UserPrefs.INSTANCE.getUserPic(context).startsWith(Backend.server().baseUrl()), 5000));
        }
    }

    @Test
    public void languagesAnswerWithoutDataLeavesTheWizardOpen() throws Exception {
        // The language answer carries a status but no data, and the wizard must still be open
        // after starting.
        try (AutoCloseable noData = Backend.answer("api/v2/getnative", 200, "{\"status\":{\"code\":0,\"msg\":\"\"}}")) {
            assertEquals(FillInUserInfoActivity.class, host.start(new Intent(context, FillInUserInfoActivity.class), 500).getClass());
        }
    }

    /** Picks the year on the date picker's first wheel and confirms. */
    private void pickBirthYear(int year) {
        tap(R.id.ageRoot);
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup root = (ViewGroup) picker.getContentView();
        ((NumberPicker) ((LinearLayout) root.getChildAt(1)).getChildAt(0)).setValue(year);
        // The content's first child confirms the choice.
        root.getChildAt(0).performClick();
        host.follow(100);
    }

    @Test
    public void stepsTwoAndThreeSendTheAnswersAndOpenMain() throws Exception {
        // Skips page 0, whose photo upload the other tests cover.
        wizard.setPage(1);
        host.follow(200);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        tap(R.id.llMale);
        // Picking the current year gives age 0, which the age rule refuses.
        pickBirthYear(thisYear);
        assertEquals(context.getString(R.string.txt_age_format_error), ShadowToast.getTextOfLatestToast());
        tap(R.id.tvGoToLanguageSelect);
        // After the age error, the pager stays on page 1.
        assertEquals(1, page());

        // The current year minus 30 gives age "30", and llMale gives sex "1".
        pickBirthYear(thisYear - 30);
        tap(R.id.tvGoToLanguageSelect);
        assertEquals(2, page());
        assertEquals("1", wizard.getAnswers().get("sex"));
        assertEquals("30", wizard.getAnswers().get("age"));
        // The target language already shows English without any choice.
        assertEquals("English", ((android.widget.TextView) wizard.findViewById(R.id.tvTargetLanguage)).getText().toString());

        tap(R.id.llNativeLanguage);
        Intent request = shadowOf(wizard).peekNextStartedActivityForResult().intent;
        // The wizard hands the language screen a non-empty list to preload.
        ArrayList<LanguageBean> offered = request.getParcelableArrayListExtra("preload_language_list");
        assertFalse(offered.isEmpty());
        LanguageBean chosen = offered.get(offered.size() - 1);
        // Clears the started activity so that follow does not launch the language screen itself.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The wizard is answered the way LanguageSelectActivity answers: result 2307 and the bean
        // under "language_key".
        shadowOf((Activity) wizard).receiveResult(request, 2307, new Intent().putExtra("language_key", chosen));
        host.follow(100);
        assertEquals(String.valueOf(chosen.getId()), wizard.getAnswers().get("native_id"));
        assertEquals(chosen.getLanguage(), ((android.widget.TextView) wizard.findViewById(R.id.tvNativeLanguage)).getText().toString());

        tap(R.id.tvFinish);
        // 1000 ms covers the save requests and the launch of MainActivity.
        host.follow(1000);
        assertEquals(MainActivity.class, host.current().getClass());
        // The native language is stored as a JSON array, and its first object carries the chosen
        // id.
        assertEquals(chosen.getId(), new JSONArray(UserPrefs.INSTANCE.getUserNativeLang(context)).getJSONObject(0).getInt("id"));
        // The profile is read back from the server, so the check covers what was sent and not just
        // local state.
        JSONObject profile = Backend.call(cb -> ApiClient.INSTANCE.userCenter(context, cb)).data().getJSONObject("info");
        assertEquals(chosen.getId(), profile.getJSONArray("native").getJSONObject(0).getInt("id"));
        assertEquals("30", profile.getJSONObject("user_info").optString("age"));
    }
}
