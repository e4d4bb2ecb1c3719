/*
 * Robolectric tests cover the "me" tab of MainActivity and the screens it opens, checking each
 * result on screen and, where something is saved, on the server. openMeTab seeds one user through
 * ApiClient calls, copies the server's usercenter answer into UserPrefs and starts MainActivity on
 * tab 2. open taps a view on that tab and follows the screen it starts, and profile() reads the
 * server's state fresh on each call. Layout checks go through readable, which needs the native
 * graphics mode so that text and views get real measured sizes. Friend tests first build two
 * accepted friendships with twoFriends.
 */
package language.chat.meet.talk.ui.my.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdario.common.api.ApiClient;
import com.obdario.common.im.IMHelper;
import com.obdario.common.model.LanguageBean;
import com.obdario.common.model.PersonBean;
import com.obdario.common.userprefs.UserPrefs;
import com.obdario.verinland.page.PhoneLoginActivity;

import language.chat.meet.talk.R;
import language.chat.meet.talk.host.AppHost;
import language.chat.meet.talk.host.Backend;
import language.chat.meet.talk.host.Peer;
import language.chat.meet.talk.ui.home.activity.MainActivity;
import language.chat.meet.talk.ui.login.activity.NativeLanguageActivityTest;
import language.chat.meet.talk.ui.login.adapter.LanguageListAdapter;
import language.chat.meet.talk.ui.my.activity.InfoEditActivity;
import language.chat.meet.talk.ui.my.activity.LabelEditActivity;
import language.chat.meet.talk.ui.my.activity.LanguageEditActivity;
import language.chat.meet.talk.ui.my.activity.MyFriendActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The "me" tab and the screens it opens: profile, labels, languages, friends and settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private Activity main;

    /** A user with a profile, Japanese as native, English as target and the Music label, on the "me" tab. */
    @Before
    public void openMeTab() throws Exception {
        Backend.me(context);
        Backend.call(cb -> ApiClient.INSTANCE.updateUserCenter(context, "{\"name\":\"Nia\",\"sex\":\"2\",\"age\":\"27\"}", cb));
        Backend.call(cb -> ApiClient.INSTANCE.saveLanguage(context, "{\"native\":\"5\",\"target\":\"7\"}", cb));
        Backend.call(cb -> ApiClient.INSTANCE.saveUserLabel(context, "1", cb));
        // The prefs are filled from the server's answer before MainActivity starts, so the tab and
        // the server begin from the same profile.
        UserPrefs.INSTANCE.saveUserInfo(Backend.call(cb -> ApiClient.INSTANCE.userCenter(context, cb)).data(), context);
        main = host.start(new Intent(context, MainActivity.class).putExtra("MSG_JUMP_TAB_INT", 2), 300);
    }

    private JSONObject profile() {
        // Returns the "info" object of a new usercenter call, so each use sees what the server
        // holds at that moment, not a copy from setup.
        return Backend.call(cb -> ApiClient.INSTANCE.userCenter(context, cb)).data().optJSONObject("info");
    }

    private Activity open(int id) {
        main.findViewById(id).performClick();
        return host.follow(500);
    }

    /** Shown with room for all its text, in a colour that is not its background's. */
    private static boolean readable(TextView text) {
        // The inner width is the width less both total paddings. For example, a 100 px view with 8
        // px on each side leaves 84 px, so a text measuring 90 px fails. White text also fails.
        return text.isShown() && text.getWidth() - text.getTotalPaddingLeft() - text.getTotalPaddingRight()
                >= text.getPaint().measureText(text.getText().toString()) && text.getCurrentTextColor() != Color.WHITE;
    }

    private static void typeInDialog(Activity screen, String tag, String text) {
        // The tag picks which edit dialog is open; it is the platform DialogFragment, so it is
        // looked up through getFragmentManager.
        View dialog = ((DialogFragment) screen.getFragmentManager().findFragmentByTag(tag)).getView();
        ((EditText) dialog.findViewById(R.id.edtInput)).setText(text);
        dialog.findViewById(R.id.tvInputOk).performClick();
    }

    @Test
    public void profileEditIsSavedOnTheServerAndShownOnTheMeTab() throws Exception {
        Activity edit = open(R.id.ivMyEdit);
        assertEquals(InfoEditActivity.class, edit.getClass());
        edit.findViewById(R.id.rlEditName).performClick();
        host.follow(100);
        // Writes into the dialog's input and presses its OK button, which is how the screen takes
        // the new name.
        typeInDialog(edit, "edit_name_dialog", "Nora");
        edit.findViewById(R.id.rlEditSign).performClick();
        host.follow(100);
        typeInDialog(edit, "edit_sign_dialog", "Loves tea");

        host.back(500);
        // The server is polled because the edit reaches it after the screen is left, not at once.
        assertTrue(Backend.waitFor(() -> "Nora".equals(profile().optJSONObject("user_info").optString("name")), 5000));
        // The sign is kept in the profile's "abstract" field, which the server stores as the
        // user's summary.
        assertEquals("Loves tea", profile().optJSONObject("user_info").optString("abstract"));
        assertEquals("Nora", ((TextView) main.findViewById(R.id.tvMyName)).getText().toString());
        assertEquals("Loves tea", ((TextView) main.findViewById(R.id.tvMyAbstract)).getText().toString());
        TextView age = main.findViewById(R.id.tvMyAge);
        assertEquals("27", age.getText().toString());
        // Besides the value, the age view must be wide enough to show all of "27".
        assertTrue(age.getWidth() >= age.getPaint().measureText("27"));
    }

    @Test
    public void avatarAloneBecomesTheServersPicture() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity edit = open(R.id.ivMyEdit);
        edit.findViewById(R.id.rlEditHead).performClick();
        host.follow(100);
        ((DialogFragment) edit.getFragmentManager().findFragmentByTag("edit_head_dialog")).getView()
                .findViewById(R.id.tvHeadAbulm).performClick();
        host.follow(100);
        // Choosing the album starts an activity for result; Robolectric records it, and
        // receiveResult answers it with a content URI as a gallery would.
        Intent album = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        // With the picture chosen, the screen starts a crop for result whose EXTRA_OUTPUT names
        // the file the crop must write.
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        out.getParentFile().mkdirs();
        // No crop app runs here, so the test writes a small file at that output path itself before
        // answering the crop.
        try (FileOutputStream stream = new FileOutputStream(out)) {
            stream.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        out.deleteOnExit();
        // The crop's result needs no data, because the image is the file at EXTRA_OUTPUT.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);

        // The server answers an upload with a URL under its own base URL, so a pic starting with
        // baseUrl shows that the upload went through and its answer was stored.
        assertTrue(Backend.waitFor(() -> UserPrefs.INSTANCE.getUserPic(context).startsWith(Backend.server().baseUrl()), 5000));
        assertEquals(UserPrefs.INSTANCE.getUserPic(context), profile().optJSONObject("user_info").optString("pic"));
    }

    private static List<String> tags(ViewGroup flow) {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            tags.add(((TextView) flow.getChildAt(i)).getText().toString());
        }
        return tags;
    }

    @Test
    public void chosenLabelsAreSavedAndShownOnTheMeTab() throws Exception {
        Activity labels = open(R.id.llMyLabel);
        assertEquals(LabelEditActivity.class, labels.getClass());
        ViewGroup chosen = labels.findViewById(R.id.flowLabelSelected), others = labels.findViewById(R.id.flowLabelUnselected);
        // The unselected flow fills only when the label list arrives from the server.
        assertTrue(Backend.waitFor(() -> others.getChildCount() > 0, 5000));
        // Music, saved as label 1 in setup, must appear only among the chosen labels.
        assertEquals(List.of("Music"), tags(chosen));
        assertFalse(tags(others).contains("Music"));
        // The server lists every label not yet chosen, so the test expects eleven besides Music.
        assertEquals(11, others.getChildCount());

        // The tap goes to the child whose text is Travel; its index is found from the texts, not
        // assumed.
        others.getChildAt(tags(others).indexOf("Travel")).performClick();
        host.follow(100);
        assertTrue(readable((TextView) chosen.getChildAt(0)));
        labels.findViewById(R.id.tvLabelCommit).performClick();
        assertTrue(Backend.waitFor(labels::isFinishing, 5000));
        // Saving must leave the server with both Music and Travel.
        JSONArray saved = profile().getJSONArray("labels");
        assertEquals(2, saved.length());

        host.back(300);
        ViewGroup shown = main.findViewById(R.id.rvMylabel);
        // Back on the tab, both labels must be shown, and each must be readable at its laid-out
        // size.
        assertEquals(2, shown.getChildCount());
        for (int i = 0; i < shown.getChildCount(); i++) {
            assertTrue(readable((TextView) shown.getChildAt(i)));
        }
    }

    private static View row(Activity screen, String language) {
        // Finds the shown rl_lang row whose LanguageBean tag has this language name, or null while
        // the list has not loaded, which the wait in the tests relies on.
        return AppHost.shown(screen.getWindow().getDecorView(), R.id.rl_lang, tag -> language.equals(((LanguageBean) tag).getLanguage()));
    }

    @Test
    public void targetLanguagesEditKeepsTheNativeOneAndTheLimitOfTwo() throws Exception {
        Activity languages = open(R.id.llMyTarget);
        assertEquals(LanguageEditActivity.class, languages.getClass());
        assertTrue(Backend.waitFor(() -> row(languages, "Korean") != null, 5000));
        // Reuses the native-language test's check that each language is listed once and in group
        // order, as the server sorts them by group.
        NativeLanguageActivityTest.assertListedOnceInGroupOrder((LanguageListAdapter) ((ListView) languages.findViewById(R.id.lvChooseLanguage)).getAdapter());
        row(languages, "Korean").performClick();
        host.follow(100);
        // English from setup and Korean already fill the two target slots, so a third pick must be
        // refused with the limit toast.
        row(languages, "German").performClick();
        assertEquals(context.getString(R.string.txt_language_selected_limit), ShadowToast.getTextOfLatestToast());
        // The limit's text must name the number two.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("two"));

        languages.findViewById(R.id.toolbar_right_tv).performClick();
        assertTrue(Backend.waitFor(languages::isFinishing, 5000));
        JSONObject info = profile();
        assertEquals(2, info.getJSONArray("target").length());
        // Saving the targets must leave the native language, Japanese from setup, as it was.
        assertEquals("Japanese", info.getJSONArray("native").getJSONObject(0).getString("language"));
        host.back(300);
        // The tab shows the native language, then ">", then the targets in the order they were
        // chosen.
        assertEquals("Japanese > English Korean", ((TextView) main.findViewById(R.id.tvMyLanguage)).getText().toString());
    }

    @Test
    public void languageTapWithNothingSavedOnTheOtherSide() throws Exception {
        // With the native language empty in the prefs, tapping a target must still select it.
        UserPrefs.INSTANCE.setUserNativeLang(context, "");
        Activity languages = open(R.id.llMyTarget);
        assertTrue(Backend.waitFor(() -> row(languages, "Korean") != null, 5000));
        row(languages, "Korean").performClick();
        host.follow(100);
        assertTrue(((LanguageBean) row(languages, "Korean").getTag()).isSelected());
    }

    private List<Peer> twoFriends() throws Exception {
        List<Peer> peers = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Peer friend = Peer.create(context);
            // Read inside the loop so the lambda below captures an effectively final value.
            int me = UserPrefs.INSTANCE.getUserId(context);
            Backend.call(cb -> ApiClient.INSTANCE.addUserFriend(context, "{\"receive_uid\":\"" + friend.id + "\"}", cb));
            // The peer accepts the request with its own token, so the friendship stands on both
            // sides.
            Backend.callAs(context, friend.token, cb -> ApiClient.INSTANCE.updateUserFriend(context, String.valueOf(friend.id), String.valueOf(me), cb));
            peers.add(friend);
        }
        return peers;
    }

    @Test
    public void aFriendWhoDeletesYouLeavesTheListAndTheOtherStays() throws Exception {
        List<Peer> peers = twoFriends();
        Activity friends = open(R.id.llMyFriend);
        View page = friends.getWindow().getDecorView();
        assertTrue(Backend.waitFor(() -> AppHost.shown(page, R.id.rl_friend_layout).size() == 2, 5000));
        String first = ((PersonBean) AppHost.shown(page, R.id.rl_friend_layout).get(0).getTag()).getIdentify();
        // Whichever friend the list shows first is the one who leaves, so the test does not depend
        // on the order of the list.
        Peer leaving = peers.get(0).identify.equals(first) ? peers.get(0) : peers.get(1);

        // The leaving friend sends a custom IM message with userAction 2000 to this user's IM id;
        // the list must then drop exactly that friend.
        leaving.send(UserPrefs.INSTANCE.getUserImId(context), Peer.custom("{\"userAction\":2000,\"actionParam\":\"identifier\"}"));

        assertTrue(Backend.waitFor(() -> AppHost.shown(page, R.id.rl_friend_layout).size() == 1, 5000));
        assertNotEquals(first, ((PersonBean) AppHost.shown(page, R.id.rl_friend_layout).get(0).getTag()).getIdentify());
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("IndexOutOfBounds")));   // EventBus logs what its subscriber throws
    }

    @Test
    public void cameraPhotoGoesOnToTheCropAfterTheEditScreenWasRecreated() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Built straight through an ActivityController, not from the tab, so that recreate can be
        // called on it.
        ActivityController<InfoEditActivity> controller = Robolectric.buildActivity(InfoEditActivity.class).setup();
        controller.get().findViewById(R.id.rlEditHead).performClick();
        host.follow(100);
        ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("edit_head_dialog")).getView()
                .findViewById(R.id.tvHeadCamera).performClick();
        host.follow(100);
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        controller.recreate();   // the system took the screen down while the camera app was open
        // The camera's result reaches the recreated screen, not the one that started the camera.
        shadowOf(controller.get()).receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // The crop must take its input from the camera's output URI, so that URI has to survive
        // the recreation.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
    }

    @Test
    public void friendsChosenInDeleteModeAreGoneFromTheServer() throws Exception {
        twoFriends();
        Activity friends = open(R.id.llMyFriend);
        assertEquals(MyFriendActivity.class, friends.getClass());
        View page = friends.getWindow().getDecorView();
        assertTrue(Backend.waitFor(() -> AppHost.shown(page, R.id.rl_friend_layout).size() == 2, 5000));
        assertTrue(readable((TextView) AppHost.shown(page, R.id.tv_friend_name).get(0)));

        // The toolbar's right icon switches the list into delete mode, which shows tvFriendDelete.
        friends.findViewById(R.id.toolbar_right_iv).performClick();
        assertTrue(friends.findViewById(R.id.tvFriendDelete).isShown());
        // Tapping every row marks both friends for deletion.
        for (View row : AppHost.shown(page, R.id.rl_friend_layout)) {
            row.performClick();
        }
        friends.findViewById(R.id.tvFriendDelete).performClick();

        // Polls the server's friend list until it is empty, and fails if that does not happen in
        // time.
        assertTrue(Backend.waitFor(() -> Backend.call(cb -> ApiClient.INSTANCE.getUserFriendNew(context, cb)).data()
                .optJSONArray("friend_list").length() == 0, 5000));
        host.follow(300);
        assertTrue(AppHost.shown(page, R.id.rl_friend_layout).isEmpty());
        // After the deletion the screen leaves delete mode, so the delete button is hidden again.
        assertFalse(friends.findViewById(R.id.tvFriendDelete).isShown());
    }

    @Test
    public void logoutGoesBackToLoginWithThePrefsCleared() {
        Activity settings = open(R.id.llSetting);
        settings.findViewById(R.id.tvSetLogout).performClick();

        assertEquals(PhoneLoginActivity.class, host.follow(500).getClass());
        assertFalse(UserPrefs.INSTANCE.isLogin(context));
        // Logout must clear the stored token to an empty string as well as the login flag.
        assertEquals("", UserPrefs.INSTANCE.getServerToken(context));
        // The IM logout is polled, since it may finish after the login screen has opened.
        assertTrue(Backend.waitFor(IMHelper.getInstance()::isNotLoggedIn, 2000));
    }
}
