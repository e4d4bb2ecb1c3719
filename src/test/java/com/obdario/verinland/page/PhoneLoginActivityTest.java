/*
 * Drives PhoneLoginActivity as a user would, inside AppHost, against the test backend. askCode
 * types a number, taps for a code and waits until the server side holds a code for that number.
 * enterCodeAndLogin then types a code, taps login and follows whatever screen the app opens next.
 * The tests cover a number the format rule rejects, the countdown, a new user routed to the
 * profile wizard, a wrong code, a user who already has languages routed to MainActivity, the log
 * content, and the policy links.
 */
package com.obdario.verinland.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obdario.common.api.ApiClient;
import com.obdario.common.im.IMHelper;
import com.obdario.common.ui.PrefsUtil;
import com.obdario.common.userprefs.UserPrefs;
import com.obdario.verinland.R;

import language.chat.meet.talk.host.AppHost;
import language.chat.meet.talk.ui.home.activity.MainActivity;
import language.chat.meet.talk.ui.login.activity.WebViewActivity;
import language.chat.meet.talk.host.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Phone login as a new user does it: number, code from the server's log, then the next screen. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * The login screen opened before each test. view() always reads from it, even after another
     * activity has come to the front.
     */
    private Activity screen;

    @Before
    public void openLogin() {
        Backend.server();
        // A 100 ms quiet window is enough for the login page to settle before each test types.
        screen = host.start(new Intent(context, PhoneLoginActivity.class), 100);
    }

    private TextView view(int id) {
        return screen.findViewById(id);
    }

    /** Types the number and asks for a code, as the user taps it. */
    private void askCode(String phone) {
        ((EditText) view(R.id.edtPhoneNum)).setText(phone);
        view(R.id.tvGetVerifyCode).performClick();
        // Waits up to 5 s for a code to exist for this number on the server side.
        Backend.waitFor(() -> Backend.server().store.lastCode(phone) != null, 5000);
        // Follows briefly afterwards so the page applies the answer, for example by starting the
        // countdown.
        host.follow(100);
    }

    private void enterCodeAndLogin(String code) {
        ((EditText) view(R.id.edtVerifyCode)).setText(code);
        view(R.id.tvlogin).performClick();
        // 1500 ms of quiet covers the login request, the preference writes and the launch of the
        // next screen, which follow starts itself.
        host.follow(1500);
    }

    @Test
    public void numberTheRuleRefusesIsNotSent() {
        ((EditText) view(R.id.edtPhoneNum)).setText("12345678901");
        // The format check fires on the typed text alone, before any tap, and shows its toast at
        // once.
        assertEquals(context.getString(R.string.txt_phone_format_error), ShadowToast.getTextOfLatestToast());
        // While the number is rejected, the get-code button has no listener, so no tap can send
        // it.
        assertFalse(view(R.id.tvGetVerifyCode).hasOnClickListeners());
        host.follow(300);
        // No code exists for the number even after 300 ms of following, so nothing reached the
        // server.
        assertNull(Backend.server().store.lastCode("12345678901"));
    }

    @Test
    public void goodNumberGetsCodeAndStartsCountdown() {
        askCode("13800000011");
        assertTrue(Backend.server().store.lastCode("13800000011") != null);
        // The listener is removed during the countdown, so a second tap cannot ask again.
        assertFalse(view(R.id.tvGetVerifyCode).hasOnClickListeners());
        host.follow(1200);
        // The button shows the seconds left with an "s" suffix. For example, "58s" parses to 58.
        // The range 50 to 59 leaves slack for timing.
        int left = Integer.parseInt(view(R.id.tvGetVerifyCode).getText().toString().replace("s", ""));
        assertTrue(left >= 50 && left < 60);
    }

    @Test
    public void codeFromServerLogsNewUserInAndOpensWizard() {
        askCode("13800000012");
        enterCodeAndLogin(Backend.server().store.lastCode("13800000012"));

        assertEquals(FillInUserInfoActivity.class, host.current().getClass());
        assertTrue((Boolean) PrefsUtil.getValue(context, "user_is_login", false));
        // The phone path records 7 as the login way.
        assertEquals(7, UserPrefs.INSTANCE.getUserLoginWay(context));
        assertFalse(UserPrefs.INSTANCE.getServerToken(context).isEmpty());
        // Login also signs the user in to IM.
        assertFalse(IMHelper.getInstance().isNotLoggedIn());
    }

    @Test
    public void wrongCodeShowsServerMessageAndStays() {
        askCode("13800000013");
        String code = Backend.server().store.lastCode("13800000013");
        // This always yields a code that differs from the issued one: "111111" if the real code is
        // "000000", and "000000" otherwise.
        enterCodeAndLogin(code.equals("000000") ? "111111" : "000000");

        // The toast shows the server's own message text.
        assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());
        assertEquals(PhoneLoginActivity.class, host.current().getClass());
        assertFalse((Boolean) PrefsUtil.getValue(context, "user_is_login", false));
    }

    @Test
    public void userWithLanguagesGoesToMain() {
        String phone = "13800000014";
        // Creates the user and saves a native and a target language for it on the server before
        // logging in by phone.
        UserPrefs.INSTANCE.saveUserInfo(Backend.newUser(context, phone), context);
        Backend.call(cb -> ApiClient.INSTANCE.saveLanguage(context, "{\"native\":\"1\",\"target\":\"2\"}", cb));
        // Blanks the stored native language, so reaching MainActivity depends on what the login
        // answer brings, not on prefs left by this setup.
        UserPrefs.INSTANCE.setUserNativeLang(context, "");

        askCode(phone);
        enterCodeAndLogin(Backend.server().store.lastCode(phone));

        assertEquals(MainActivity.class, host.current().getClass());
    }

    @Test
    public void typedNumberIsNotWrittenToTheLog() {
        ((EditText) view(R.id.edtPhoneNum)).setText("13800000015");
        // Following the link moves away from the login page, so it pauses and later resumes with
        // the number typed in.
        followLink(R.string.login_policy_server);
        host.back(100);   // the login page resumes
        // Every captured log line is scanned, whatever its tag or level.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("13800000015")));
    }

    /** Taps the policy text's link that covers the given phrase. */
    private Activity followLink(int phrase) {
        TextView policy = view(R.id.tvPrivacyAndService);
        Spanned text = (Spanned) policy.getText();
        // The span lookup covers only the first character of the phrase inside the policy text.
        int at = text.toString().indexOf(context.getString(phrase));
        // Calling onClick on the span stands for a tap on that part of the text.
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(policy);
        // Returns the activity that follow launched, here the web page.
        return host.follow(300);
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() {
        Intent terms = followLink(R.string.login_policy_server).getIntent();
        assertEquals(context.getString(R.string.login_policy_server), terms.getStringExtra("web_title"));
        assertTrue(terms.getStringExtra("web_url").endsWith("/web/service.html"));

        // view() still reads the login screen held in screen, so this link is tapped there while
        // the terms page is on top.
        Intent privacy = followLink(R.string.login_policy_privacy).getIntent();
        assertEquals(WebViewActivity.class, host.current().getClass());
        assertEquals(context.getString(R.string.login_policy_privacy), privacy.getStringExtra("web_title"));
        assertTrue(privacy.getStringExtra("web_url").endsWith("/web/protocol.html"));
        // The page's WebView is read from the activity AppHost launched last.
        WebView page = host.current().findViewById(R.id.mWebView);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());   // no plain http inside the secure page
    }
}
