/*
 * Runs real ApiClient calls against the test server behind Backend and checks the server's rules
 * as the client sees them. A sign-up with the wrong phone code is refused with the server's text.
 * A friend request shows on the receiver's list with the sender's id. The base URL is HTTPS when
 * no override property is set. Each call goes through Backend.call, whose Answer exposes the JSON
 * or the failure message.
 */
package com.obdario.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obdario.common.userprefs.UserPrefs;

import language.chat.meet.talk.host.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server-side rules the jobs rest on, asked through the app's ApiClient. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientBackendTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void wrongPhoneCodeIsRefusedWithTheServersMessage() {
        String phone = "13900000001";
        String token = Backend.call(cb -> ApiClient.INSTANCE.verifyPhone(context, phone, cb)).data().optString("verifytoken");
        // Picks whichever of two codes differs from the code the server last stored for this
        // phone, so the code sent is wrong whatever was issued.
        String wrong = Backend.server().store.lastCode(phone).equals("000000") ? "111111" : "000000";

        Backend.Answer answer = Backend.call(cb -> ApiClient.INSTANCE.createUser(context, phone, token, wrong, cb));

        assertNull(answer.json);
        assertEquals("Wrong verification code", answer.failure);
    }

    @Test
    public void friendRequestIsSeenByTheOtherUser() throws Exception {
        JSONObject ann = Backend.newUser(context, "13900000002");
        JSONObject bob = Backend.newUser(context, "13900000003");
        int annId = ann.getJSONObject("info").getJSONObject("user_info").getInt("id");
        int bobId = bob.getJSONObject("info").getJSONObject("user_info").getInt("id");

        // The stored token is switched between the two users so that the request is made as the
        // sender and the list is read as the receiver.
        UserPrefs.INSTANCE.setServerToken(context, ann.getString("token"));
        String info = "{\"receive_uid\":\"" + bobId + "\",\"send_uid\":\"" + annId + "\"}";
        Backend.call(cb -> ApiClient.INSTANCE.addUserFriend(context, info, cb));

        UserPrefs.INSTANCE.setServerToken(context, bob.getString("token"));
        JSONArray friends = Backend.call(cb -> ApiClient.INSTANCE.getUserFriendNew(context, cb)).data().getJSONArray("friend_list");
        assertEquals(1, friends.length());
        assertEquals(annId, friends.getJSONObject(0).getInt("id"));
        assertEquals(3, friends.getJSONObject(0).getInt("status"));
    }

    @Test
    public void withoutTheSettingTheAppsOwnServerIsReachedOverHttps() {
        // clearProperty returns the old value, which the finally block puts back, so later tests
        // still see any override.
        String setting = System.clearProperty("api.base.url");
        try {
            assertTrue(ApiClient.INSTANCE.getBaseUrl().startsWith("https://"));
        } finally {
            if (setting != null) {
                System.setProperty("api.base.url", setting);
            }
        }
    }
}
