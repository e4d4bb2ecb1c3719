/*
 * Each test signs in through Backend.me and creates a Peer that plays the other user over the
 * server's relay. It then sends, receives, pages, deletes or pings through IMHelper. Results are
 * checked in what the peer received, in the server's store, or on the EventBus. The test registers
 * itself on the default bus around each test. IMStatusEvent posts and every message of a
 * ChatMessageList land in one list, and awaitEvent takes the first event of a given type out of
 * it.
 */
package com.obdario.common.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.obdario.common.api.ApiClient;
import com.obdario.common.heartbeat.HeartbeatManager;
import com.obdario.common.im.message.AbstractMessage;
import com.obdario.common.im.message.CustomMessage;
import com.obdario.common.im.message.ImageMessage;
import com.obdario.common.im.message.VoiceMessage;
import com.obdario.common.model.ChatMessage;
import com.obdario.common.model.ChatMessageList;
import com.obdario.common.model.IMStatusEvent;
import com.obdario.common.model.MessageCorrection;
import com.obdario.common.model.PersonBean;
import com.obdario.common.userprefs.PersonCache;
import com.obdario.common.userprefs.UserPrefs;
import com.tencent.TIMConversationType;

import language.chat.lifecycle.AppForegroundTracker;
import language.chat.meet.talk.host.Backend;
import language.chat.meet.talk.host.Peer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The IM layer's jobs, as the app calls IMHelper, with the other user on the server's relay. */
@RunWith(RobolectricTestRunner.class)
public class IMHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final IMHelper im = IMHelper.getInstance();
    /**
     * Copy-on-write lets awaitEvent remove an event in the middle of its loop, and lets new posts
     * arrive during a scan, without a ConcurrentModificationException.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void on(IMStatusEvent event) {
        events.add(event);
    }

    @Subscribe
    public void on(ChatMessageList list) {
        // Messages are stored one by one, so awaitEvent can wait for a message class such as
        // CustomMessage directly.
        events.addAll(list.getMessages());
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    private JSONObject me() throws Exception {
        return Backend.me(context);
    }

    /**
     * With known true, the peer's profile goes into PersonCache first. The unknown-sender test
     * passes false, and it checks that the profile ends up in the cache anyway.
     */
    private Peer peer(boolean known) throws Exception {
        Peer peer = Peer.create(context);
        if (known) {
            PersonCache.INSTANCE.savePerson(peer.person());
        }
        return peer;
    }

    private static class Sent implements AbstractMessage.MessageCallback {
        volatile ChatMessage message;
        volatile String error;

        @Override
        public void onSuccess(ChatMessage message) {
            this.message = message;
        }

        @Override
        public void onError(int code, String desc) {
            error = code + " " + desc;
        }

        Sent await() {
            // Fails only if neither callback arrives within five seconds. An error does not fail
            // here, so callers check message themselves.
            assertTrue(Backend.waitFor(() -> message != null || error != null, 5000));
            return this;
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T awaitEvent(Class<T> type) {
        Object[] found = new Object[1];
        // The matching event is removed, so a second awaitEvent for the same type, as in the login
        // test, waits for a new event instead of returning the first one again.
        assertTrue("no " + type.getSimpleName(), Backend.waitFor(() -> {
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found[0] = event;
                    events.remove(event);
                    return true;
                }
            }
            return false;
        }, 5000));
        return (T) found[0];
    }

    @Test
    public void loginPostsStatusAndLogoutEndsTheSession() throws Exception {
        JSONObject login = me();
        // Signing in the user also logs into IM, which must post a status event of 200.
        assertEquals(200, awaitEvent(IMStatusEvent.class).getStatus());
        assertFalse(im.isNotLoggedIn());

        Backend.imLogout();
        // The wait's own result is not checked; the assertTrue after it fails if the helper still
        // reports a session.
        Backend.waitFor(im::isNotLoggedIn, 2000);
        assertTrue(im.isNotLoggedIn());

        // A forged signature is refused with the server's code and text, and the helper turns the
        // refusal into a 512 status event carrying the same text.
        assertEquals("70001 The user or signature is not valid", Backend.imLogin(context, login.getString("identify"), "forged"));
        IMStatusEvent failed = awaitEvent(IMStatusEvent.class);
        assertEquals(512, failed.getStatus());
        assertEquals("The user or signature is not valid", failed.getMessage());
    }

    @Test
    public void loginOnAGooglePhoneWithoutPlayServicesGoesOn() throws Exception {
        // Set before me(), so the sign-in runs with this device identity. The only check is that
        // IM login still completes.
        ShadowBuild.setBrand("google");
        ShadowBuild.setModel("Pixel 3");   // picks the FCM agent, which asks for Play services
        me();
        assertFalse(im.isNotLoggedIn());
    }

    @Test
    public void textGoesBothWaysAndSendingReportsImState() throws Exception {
        JSONObject me = me();
        Peer peer = peer(true);
        MessageCorrection hello = new MessageCorrection();
        hello.setPrimaryText("Hello there");

        // Double-brace initialisation: the anonymous Sent starts the send in its initializer and
        // passes itself as the callback, and await then waits on it.
        assertNotNull(new Sent() {{ im.sendChatMessage(peer.identify, hello, this); }}.await().message);
        JSONObject elem = peer.awaitElem("Custom", 5000);
        // Text travels as a Custom element whose data is JSON with a primaryText field.
        assertEquals("Hello there", new JSONObject(new String(Peer.data(elem))).getString("primaryText"));
        // Sending must also leave an IM state record on the server, addressed to the peer and
        // marked as sent.
        assertTrue(Backend.waitFor(() -> Backend.server().store.imStates.stream().anyMatch(s ->
                s.optString("im_to").equals(peer.identify) && s.optBoolean("send")), 5000));

        peer.send(me.getString("identify"), Peer.text("Hi back"));
        assertEquals("Hi back", awaitEvent(CustomMessage.class).model.getPrimaryText());
    }

    @Test
    public void imageGoesBothWaysWithItsBytes() throws Exception {
        JSONObject me = me();
        Peer peer = peer(true);
        File photo = new File(context.getCacheDir(), "photo.png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});

        assertTrue(new Sent() {{ im.sendImage(peer.identify, photo.getPath(), this); }}.await().message instanceof ImageMessage);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Peer.data(peer.awaitElem("Image", 5000)));

        // External storage is marked mounted before the download, which must leave the peer's
        // bytes in received.file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        peer.send(me.getString("identify"), Peer.image(new byte[]{9, 8, 7}));
        ImageMessage received = awaitEvent(ImageMessage.class);
        boolean[] saved = new boolean[1];
        received.download(context, new AbstractMessage.FileCallback() {
            @Override
            public void onResult(boolean isFileChached) {
                saved[0] = true;
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        assertTrue(Backend.waitFor(() -> saved[0], 5000));
        assertArrayEquals(new byte[]{9, 8, 7}, Files.readAllBytes(received.file.toPath()));
    }

    @Test
    public void voiceGoesBothWaysWithItsSound() throws Exception {
        JSONObject me = me();
        Peer peer = peer(true);
        File voice = new File(context.getCacheDir(), "voice.amr");
        Files.write(voice.toPath(), new byte[]{5, 6});

        // 2L is the duration handed over with the voice file. The peer must receive it as the
        // Sound element's duration, alongside the same bytes.
        new Sent() {{ im.sendMediaMessage(peer.identify, 2L, voice.getPath(), this); }}.await();
        JSONObject sound = peer.awaitElem("Sound", 5000);
        assertArrayEquals(new byte[]{5, 6}, Peer.data(sound));
        assertEquals(2, sound.getLong("duration"));

        peer.send(me.getString("identify"), Peer.sound(new byte[]{4, 3}, 1));
        String[] path = new String[1];
        // downloadAudio hands back the saved path, and that file must hold exactly the bytes the
        // peer sent.
        awaitEvent(VoiceMessage.class).downloadAudio(context, saved -> path[0] = saved);
        assertTrue(Backend.waitFor(() -> path[0] != null, 5000));
        assertArrayEquals(new byte[]{4, 3}, Files.readAllBytes(new File(path[0]).toPath()));
    }

    /**
     * Fetches one page of C2C history with the peer. With last null it returns the newest page;
     * otherwise it returns the messages before last. It waits up to five seconds for the page.
     */
    private List<ChatMessage> fetch(Peer peer, com.tencent.TIMMessage last) {
        List<ChatMessage> page = new ArrayList<>();
        boolean[] done = new boolean[1];
        im.fetchMessages(TIMConversationType.C2C, peer.identify, last, new AbstractMessage.MessageListCallback() {
            @Override
            public void onSuccess(ArrayList<ChatMessage> messageList) {
                page.addAll(messageList);
                done[0] = true;
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
        assertTrue(Backend.waitFor(() -> done[0], 5000));
        return page;
    }

    private static String text(ChatMessage message) {
        return ((CustomMessage) message).model.getPrimaryText();
    }

    @Test
    public void historyPagesUnreadCountsAndConversationDeletes() throws Exception {
        JSONObject me = me();
        Peer peer = peer(true);
        for (int i = 0; i < 25; i++) {
            peer.send(me.getString("identify"), Peer.text("m" + i));
        }
        assertTrue(Backend.waitFor(() -> im.getUnreadCount(TIMConversationType.C2C, peer.identify) == 25, 5000));

        List<ChatMessage> newest = fetch(peer, null);
        assertEquals(20, newest.size());
        // With 25 messages (m0 to m24) and pages of 20, the newest page runs from m5 to m24,
        // oldest first. Fetching before m5 then gives the remaining five, starting at m0.
        assertEquals("m5", text(newest.get(0)));
        assertEquals("m24", text(newest.get(19)));
        List<ChatMessage> older = fetch(peer, ((AbstractMessage) newest.get(0)).getMessage());
        assertEquals(5, older.size());
        assertEquals("m0", text(older.get(0)));

        // markRead and deleteConversation must take effect at once: the unread count and the
        // recent messages are checked straight after, without waiting.
        im.markRead(TIMConversationType.C2C, peer.identify);
        assertEquals(0L, (long) im.getUnreadCount(TIMConversationType.C2C, peer.identify));
        im.deleteConversation(peer.identify);
        assertTrue(im.getRecentMessages(TIMConversationType.C2C, peer.identify).isEmpty());
    }

    @Test
    public void nextUserOnThisPhoneDoesNotSeeTheFirstUsersChat() throws Exception {
        JSONObject first = me();
        Peer peer = peer(true);
        peer.send(first.getString("identify"), Peer.text("For the first"));
        awaitEvent(CustomMessage.class);

        // A second me() signs in another user on the same device. The message sent to the first
        // user must not appear among the new user's recent messages.
        me();
        assertTrue(im.getRecentMessages(TIMConversationType.C2C, peer.identify).isEmpty());
    }

    @Test
    public void onlineCheckIsAnsweredByTheApp() throws Exception {
        JSONObject me = me();
        Peer peer = peer(true);
        // No element is expected. The short wait only gives the peer time to poll before the check
        // is sent.
        peer.awaitElem("none", 100);   // the peer is online: it polls
        peer.send(me.getString("identify"), Peer.custom("{\"type\":100,\"data\":{\"type\":201,\"sendTime\":5,\"nonce\":1}}"));

        JSONObject reply = new JSONObject(new String(Peer.data(peer.awaitElem("Custom", 5000))));
        assertEquals(101, reply.getInt("type"));
        assertEquals(5, reply.getJSONObject("data").getLong("sendTime"));
    }

    @Test
    public void heartbeatWithoutReplyFallsBackToPush() throws Exception {
        me();
        Peer answering = peer(true);
        Peer away = peer(true);
        // Only the answering peer is given time to poll before the heartbeats go out.
        answering.awaitElem("none", 100);
        HeartbeatManager.INSTANCE.sendHeartbeat(context, answering.person());
        HeartbeatManager.INSTANCE.sendHeartbeat(context, away.person());
        JSONObject check = new JSONObject(new String(Peer.data(answering.awaitElem("Custom", 5000))));
        assertEquals(100, check.getInt("type"));
        // The answering peer sends the check back with its type changed to 101; the away peer
        // never replies.
        answering.send(UserPrefs.INSTANCE.getUserImId(context),
                Peer.custom(check.put("type", 101).toString()));

        // The peer that never replied must get a push whose message is the new-message title,
        // while the one that replied must get no push at all.
        assertTrue(Backend.waitFor(() -> Backend.server().store.pushes.stream()
                .anyMatch(p -> p.optInt("push_uid") == away.id
                && p.optString("msg").equals(context.getString(language.chat.meet.talk.R.string.txt_new_msg_title))), 9000));
        assertFalse(Backend.server().store.pushes.stream().anyMatch(p -> p.optInt("push_uid") == answering.id));
    }

    @Test
    public void messageFromUnknownSenderFetchesSavesAndNotifies() throws Exception {
        JSONObject me = me();
        Peer stranger = peer(false);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int before = shadowOf(notifications).size();
        // setup() takes a plain activity through to resumed and pause() then leaves no resumed
        // screen. The looper is advanced before the tracker is asked.
        Robolectric.buildActivity(Activity.class).setup().pause();  // the app goes to the background
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(AppForegroundTracker.getInstance().isForeground());

        stranger.send(me.getString("identify"), Peer.text("Who am I?"));

        assertEquals("Who am I?", awaitEvent(CustomMessage.class).model.getPrimaryText());
        // The stranger was never put in PersonCache, so finding it here shows that the app fetched
        // and stored the sender's profile when the message came in.
        PersonBean saved = PersonCache.INSTANCE.findByIdentify(stranger.identify);
        assertEquals("Pat", saved.getName());
        // Exactly one new notification, counted from the number present before the test.
        assertEquals(before + 1, shadowOf(notifications).size());
    }

    @Test
    public void friendshipChangesReachTheServersFriendList() throws Exception {
        me();
        Peer peer = peer(true);
        // Friends are added and deleted through IMHelper, but the result is read from the server's
        // friend list through ApiClient, waiting for each change to show.
        im.addFriend(peer.identify, "Pat", "friends", "hello");
        assertTrue(Backend.waitFor(() -> friends().length() == 1, 5000));

        ArrayList<String> gone = new ArrayList<>();
        gone.add(peer.identify);
        im.deleteFriends(gone);
        assertTrue(Backend.waitFor(() -> friends().length() == 0, 5000));
    }

    private JSONArray friends() {
        return Backend.call(cb -> ApiClient.INSTANCE.getUserFriendNew(context, cb)).data().optJSONArray("friend_list");
    }
}
