/*
 * Runs ChatMessageActivity with a logged-in app user and a Peer on the server's IM relay, so
 * messages travel between two users as between two phones. Before each test, logIn grants the
 * storage and audio permissions, mounts external storage, creates the app's user and the peer, and
 * lets the peer poll once so the relay counts it online. openChat caches the person and starts the
 * chat through the one host. The peer's messages arrive through receive, and what the app sent is
 * read back with peer.awaitElem. span and shown turn the laid-out views into positions for the
 * layout checks.
 */
package language.chat.meet.talk.ui.chat.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** The chat screen with the other user on the stand-in server's relay, as a user runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMessageActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One host per test, so follow() keeps driving the activities that start() opened.
     */
    private final AppHost host = new AppHost();
    /**
     * The app user's login answer; its identify is the address the peer sends to.
     */
    private JSONObject me;
    private Peer peer;
    private Activity chat;

    @Before
    public void logIn() throws Exception {
        // Granted up front so the album pick and the voice recording do not stop at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        me = Backend.me(context);
        peer = Peer.create(context);
        peer.awaitElem("none", 100);   // the peer is online: it polls
    }

    private void openChat(PersonBean person) {
        // Cached first, since later checks read the friend state back from this cache by pid.
        PersonCache.INSTANCE.savePerson(person);
        chat = host.start(new Intent(context, ChatMessageActivity.class).putExtra("chat_object", person), 300);
    }

    private View shown(int id, int index) {
        return AppHost.shown(chat.getWindow().getDecorView(), id).get(index);
    }

    /** Where the view starts and ends across the chat's window, and the window's width. */
    private int[] span(View view) {
        // For a view at x=300 and 100 wide in a 1080-wide window this gives {300, 400, 1080}.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[]{at[0], at[0] + view.getWidth(), chat.getWindow().getDecorView().getWidth()};
    }

    private void receive(JSONObject elem) throws Exception {
        peer.send(me.getString("identify"), elem);
    }

    private static byte[] png() {
        // A 40 by 30 blue image stored as PNG, so its bytes are told apart from the JPEG the app
        // sends.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void pickedImageReachesThePeerAndPeersImageOpensLarge() throws Exception {
        openChat(peer.person());
        File picked = new File(context.getCacheDir(), "album.png");
        Files.write(picked.toPath(), png());

        // The album button asks for a picture with GET_CONTENT; the result is then delivered by
        // hand with a file URI.
        chat.findViewById(R.id.ivChatAbulm).performClick();
        host.follow(100);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Waits up to 5 seconds for the relay to hand the peer an Image element, and decodes its
        // Base64 data.
        byte[] sent = Peer.data(peer.awaitElem("Image", 5000));
        assertEquals((byte) 0xFF, sent[0]);   // the compressed JPEG, not the album's PNG
        assertEquals((byte) 0xD8, sent[1]);

        byte[] picture = png();
        receive(Peer.image(picture));
        // Waits until the peer's picture is shown as exactly one left-hand image.
        assertTrue(Backend.waitFor(() -> AppHost.shown(chat.getWindow().getDecorView(), R.id.item_left_image).size() == 1, 5000));
        host.follow(200);
        int[] mine = span(shown(R.id.item_right_image, 0)), theirs = span(shown(R.id.item_left_image, 0));
        // In a 1080-wide window mine must end past 1060 and theirs must start before 20.
        assertTrue(mine[1] > mine[2] - 20 && theirs[0] < 20);   // mine at the right edge, theirs at the left
        shown(R.id.item_left_image, 0).performClick();
        Activity big = host.follow(200);
        assertEquals(BigImageActivity.class, big.getClass());
        // The large view is given a file path, and its bytes must equal the peer's PNG unchanged.
        assertArrayEquals(picture, Files.readAllBytes(new File(big.getIntent().getStringExtra("ARG_IMAGE_URI")).toPath()));
    }

    @Test
    public void headOpensTheUserCardWithRoomForItsTexts() {
        PersonBean person = peer.person();
        person.setNative("{\"key\":\"ja\",\"language\":\"Japanese\"}");
        // Three targets in this order put Chinese second, so the card shows only the first two.
        person.setTargetStr("[{\"key\":\"en\",\"language\":\"English\"},{\"key\":\"zh\",\"language\":\"Chinese\"},{\"key\":\"ko\",\"language\":\"Korean\"}]");
        openChat(person);
        chat.findViewById(R.id.ivMessageHead).performClick();
        host.follow(200);

        // The card is a DialogFragment found by its tag; its window holds the views.
        View card = ((DialogFragment) chat.getFragmentManager().findFragmentByTag("chat_person_info_dialog")).getDialog()
                .getWindow().getDecorView();
        assertNotNull(card.findViewById(R.id.llGaA).getBackground());   // the white age and icon stand on colour
        assertEquals("Chinese", ((TextView) card.findViewById(R.id.tvTgtLanDesc1)).getText().toString());   // the first two of three
        assertTrue(card.findViewById(R.id.tvTgtLanDesc1).isShown());
        for (int id : new int[]{R.id.tv_chat_user_name, R.id.tvTgtLanDesc1, R.id.tvRight}) {
                TextView text = card.findViewById(id);
            int[] at = new int[2];
            text.getLocationInWindow(at);
            // Each text's width without padding must be at least its measured text width, and its
            // right edge must stay inside the card.
            assertTrue(text.getText() + " fits", text.getWidth() - text.getTotalPaddingLeft() - text.getTotalPaddingRight()
                    >= text.getPaint().measureText(text.getText().toString()) && at[0] + text.getWidth() <= card.getWidth());
        }
    }

    private void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // One touch at x=10 and the given y, with no meta keys, sent straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    @Test
    @Config(qualifiers = "xxxhdpi")
    public void heldVoiceButtonSendsOneVoiceMessage() throws Exception {
        openChat(peer.person());
        chat.findViewById(R.id.ivChatVoice).performClick();
        host.follow(100);
        View button = chat.findViewById(R.id.iv_send_voice);

        // Down, then the file the recorder would fill, then a small move up (y 10 to 5), a hold of
        // 1.1 s and release: one second of voice.
        touch(button, MotionEvent.ACTION_DOWN, 10);
        Files.write(new File(chat.getExternalCacheDir(), "voice_cache.amr").toPath(), new byte[]{7, 7, 7});  // the mic's part
        touch(button, MotionEvent.ACTION_MOVE, 5);
        host.follow(1100);
        touch(button, MotionEvent.ACTION_UP, 5);

        JSONObject sound = peer.awaitElem("Sound", 5000);
        assertArrayEquals(new byte[]{7, 7, 7}, Peer.data(sound));
        assertEquals(1, sound.getLong("duration"));
        // A second Sound within a further second would mean the hold sent twice.
        assertNull(peer.awaitElem("Sound", 1000));
        host.follow(100);
        float density = chat.getResources().getDisplayMetrics().density;
        assertTrue(shown(R.id.item_voice_layout, 0).getWidth() <= 40 * density);   // the bubble's cap, in dp
    }

    @Test
    public void openedFromANotificationForAPartnerCachedOrNot() {
        // Only the IM identifier comes with the notification, so the person must be found from it.
        Intent fromNotification = new Intent(context, ChatMessageActivity.class)
                .putExtra("open_from_notification", true).putExtra("chat_identify", peer.identify);
        Activity first = host.start(fromNotification, 500);   // not cached yet: loaded from the server
        assertTrue(Backend.waitFor(() -> "Pat".equals(((TextView) first.findViewById(R.id.tvMessageName)).getText().toString()), 5000));

        PersonBean friend = peer.person();
        // State 3 as the cached friend state, so this start reads the partner from the cache.
        friend.setFriendState(3);
        PersonCache.INSTANCE.savePerson(friend);
        assertEquals(ChatMessageActivity.class, host.start(fromNotification, 300).getClass());   // a cached friend
    }

    @Test
    public void aRefusedFriendRequestLeavesTheStrangerAsBefore() throws Exception {
        openChat(peer.person());   // friend state 0
        // The app's friend request is answered 500 with an empty body; sending Hi to a stranger in
        // state 0 is what makes that request.
        try (AutoCloseable refused = Backend.answer("api/v2/add/userfriend", 500, "")) {
            ((EditText) chat.findViewById(R.id.messageInput)).setText("Hi");
            chat.findViewById(R.id.messageSendButton).performClick();
            assertNotNull(peer.awaitElem("Custom", 5000));
            host.follow(500);
        }
        // After the refused request the cached friend state is still 0.
        assertEquals(0, PersonCache.INSTANCE.findByPid(peer.id).getFriendState());
    }

    @Test
    public void aPickedImageWithNoFileIsSaidAndNotSent() throws Exception {
        openChat(peer.person());
        chat.findViewById(R.id.ivChatAbulm).performClick();
        host.follow(100);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/99")));
        assertEquals(context.getString(R.string.not_find_photo), ShadowToast.getTextOfLatestToast());
        assertNull(peer.awaitElem("Image", 1000));
    }

    @Test
    public void batchOfMessagesShowsInTheOrderSent() throws Exception {
        openChat(peer.person());
        receive(Peer.text("one"));
        receive(Peer.text("two"));
        receive(Peer.text("three"));   // sent within one poll of the app's IM: one batch
        assertTrue(Backend.waitFor(() -> AppHost.visibleTexts(chat).contains("three"), 5000));

        List<String> texts = AppHost.visibleTexts(chat);
        // All three texts are shown, and each comes after the one sent before it.
        assertTrue(texts.toString(), texts.indexOf("one") < texts.indexOf("two") && texts.indexOf("two") < texts.indexOf("three"));
    }

    /**
     * The entry for that user id in the friend list seen by the token's owner, or null when it is
     * absent.
     */
    private JSONObject friendOf(String token, int id) throws Exception {
        JSONArray friends = Backend.callAs(context, token, cb -> ApiClient.INSTANCE.getUserFriendNew(context, cb)).data().getJSONArray("friend_list");
        for (int i = 0; i < friends.length(); i++) {
            if (friends.getJSONObject(i).getInt("id") == id) {
                return friends.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void replyToARequestMakesBothFriendsOnTheServer() throws Exception {
        int myId = UserPrefs.INSTANCE.getUserId(context);
        String mine = UserPrefs.INSTANCE.getServerToken(context);
        // The peer sends the request and the app user receives it, so the app user sees the peer's
        // request.
        Backend.callAs(context, peer.token, cb -> ApiClient.INSTANCE.addUserFriend(context,
                "{\"receive_uid\":\"" + myId + "\",\"send_uid\":\"" + peer.id + "\"}", cb));
        PersonBean asker = new PersonBean(friendOf(mine, peer.id));
        assertEquals(3, asker.getFriendState());   // asked by the other
        receive(Peer.text("Shall we talk?"));
        // The condition never holds, so this just runs the main looper for 700 ms while the
        // message arrives.
        Backend.waitFor(() -> false, 700);

        openChat(asker);
        ((EditText) chat.findViewById(R.id.messageInput)).setText("Gladly");
        chat.findViewById(R.id.messageSendButton).performClick();
        assertNotNull(peer.awaitElem("Custom", 5000));
        host.follow(500);
        // The parent of each text view is its bubble, whose span is measured.
        int[] sent = span((View) shown(R.id.item_right_message, 0).getParent()), got = span((View) shown(R.id.item_left_message, 0).getParent());
        // In a 1080-wide window, the sent bubble must start past 540 and end past 1060; the
        // received one must start before 20 and end before 540.
        assertTrue(sent[1] > sent[2] - 20 && sent[0] > sent[2] / 2);   // each bubble as wide as its text
        assertTrue(got[0] < 20 && got[1] < got[2] / 2);

        // Replying moves the cached state from 3 to 1, which the server's status 1 matches for
        // both users.
        assertTrue(Backend.waitFor(() -> PersonCache.INSTANCE.findByPid(peer.id).getFriendState() == 1, 5000));
        host.follow(300);   // a refused reply would roll it back
        assertEquals(1, PersonCache.INSTANCE.findByPid(peer.id).getFriendState());
        assertEquals(1, friendOf(mine, peer.id).getInt("status"));
        assertEquals(1, friendOf(peer.token, myId).getInt("status"));
    }

    @Test
    public void tenthTranslationPassesAndEleventhOpensTheStore() throws Exception {
        openChat(peer.person());
        receive(Peer.text("Bonjour"));
        receive(Peer.text("Salut"));
        assertTrue(Backend.waitFor(() -> AppHost.visibleTexts(chat).contains("Salut"), 5000));
        host.follow(100);
        // Nine recorded uses make the next click the tenth translation and the one after it the
        // eleventh.
        for (int i = 0; i < 9; i++) {
            UserPrefs.INSTANCE.recordTranslateUse(context);
        }

        shown(R.id.iv_left_translate, 0).performClick();
        // The translated line ends in the original text after a closing bracket.
        assertTrue(Backend.waitFor(() -> AppHost.visibleTexts(chat).stream().anyMatch(t -> t.endsWith("] Bonjour")), 5000));

        shown(R.id.iv_left_translate, 1).performClick();
        // The eleventh translation opens the store instead of translating.
        assertEquals(PayPackageActivity.class, host.follow(300).getClass());
        // No translation of Salut appears behind the store.
        assertTrue(AppHost.visibleTexts(chat).stream().noneMatch(t -> t.endsWith("] Salut")));
    }
}
