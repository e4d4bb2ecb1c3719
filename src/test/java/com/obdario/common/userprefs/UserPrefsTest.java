/*
 * Checks what UserPrefs keeps from a login response and what its getters and login check read
 * back. A full response is saved first and read through the getters. A partial response is saved
 * over it to show which old values survive, and logout then clears the login state. Both tests
 * share the singleton INSTANCE and the application context. The first test also relies on the
 * preferences starting empty, so isLogin is false before any save.
 */
package com.obdario.common.userprefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a login response leaves in the preferences, and the login check that reads it. */
@RunWith(RobolectricTestRunner.class)
public class UserPrefsTest {

    /**
     * Top-level fields feed the IM id, IM sign, server token, old-user flag and VIP fields, and
     * info.user_info feeds the profile getters. For example "id":7 comes back from getUserId as 7,
     * and "identify":"u_7" comes back from getUserImId.
     */
    private static final String LOGIN = "{\"sig\":\"sig-1\",\"identify\":\"u_7\",\"old_user\":true,\"token\":\"tok\","
            + "\"is_vip\":true,\"over_time\":4102444800,\"info\":{\"user_info\":{\"id\":7,\"name\":\"Ann\",\"age\":\"21\","
            + "\"sex\":\"2\",\"pic\":\"http://p/a.png\",\"abstract\":\"hi\",\"native\":{\"key\":\"en\",\"language\":\"English\"}},"
            + "\"labels\":[{\"id\":1,\"tag\":\"fun\",\"color\":\"#fff\"}],\"target\":[{\"key\":\"zh\",\"language\":\"Chinese\"}]}}";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void saveUserInfoStoresTheLoginResponse() throws Exception {
        // This is the precondition for the test: nothing is saved yet, so the login check must
        // fail.
        assertFalse(UserPrefs.INSTANCE.isLogin(context));

        UserPrefs.INSTANCE.saveUserInfo(new JSONObject(LOGIN), context);

        assertTrue(UserPrefs.INSTANCE.isLogin(context));
        assertEquals(7, UserPrefs.INSTANCE.getUserId(context));
        assertEquals("u_7", UserPrefs.INSTANCE.getUserImId(context));
        assertEquals("sig-1", UserPrefs.INSTANCE.getUserImSign(context));
        assertEquals("tok", UserPrefs.INSTANCE.getServerToken(context));
        // The sex value is stored as the string "2", not as a number.
        assertEquals("2", UserPrefs.INSTANCE.getUserGender(context));
        assertEquals("hi", UserPrefs.INSTANCE.getUserAbstract(context));
        // The short native code is taken from native.key ("en"), not from the language name.
        assertEquals("en", UserPrefs.INSTANCE.getUserNativeShort(context));
        assertTrue(UserPrefs.INSTANCE.getUserIsOld(context));
        // hasLanguages is true once a native language and a non-empty target array have both been
        // saved.
        assertTrue(UserPrefs.INSTANCE.hasLanguages(context));
        assertTrue(UserPrefs.INSTANCE.hasVipPrivilege(context));
    }

    @Test
    public void partialProfileKeepsEarlierValuesAndLogoutClearsLogin() throws Exception {
        UserPrefs.INSTANCE.saveUserInfo(new JSONObject(LOGIN), context);
        // This partial profile has an empty name and no top-level fields, so it shows what a later
        // save overwrites.
        UserPrefs.INSTANCE.saveUserInfo(new JSONObject("{\"info\":{\"user_info\":{\"name\":\"\"}}}"), context);
        // The empty name did not replace the name saved from LOGIN.
        assertEquals("Ann", UserPrefs.INSTANCE.getUserName(context));
        // Unlike the name, the VIP flag reads false after a save whose response has no is_vip.
        assertFalse(UserPrefs.INSTANCE.isVip(context));

        UserPrefs.INSTANCE.logout(context);
        assertFalse(UserPrefs.INSTANCE.isLogin(context));
        // Logout also clears the saved languages, not just the login flag.
        assertFalse(UserPrefs.INSTANCE.hasLanguages(context));
    }
}
