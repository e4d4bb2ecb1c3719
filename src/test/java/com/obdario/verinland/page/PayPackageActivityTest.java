/*
 * Drives the premium store's order flow end to end. A tap on the pay button places an order, and
 * the test waits for the store to hold a non-empty outTradeNo. The WeChat success callback is then
 * simulated twice: while the order is still unpaid, VIP must stay off and the store open. After
 * the server marks that same order paid, VIP is on, its expiry lies ahead and the store finishes.
 */
package com.obdario.verinland.page;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.obdario.common.userprefs.UserPrefs;
import com.obdario.verinland.R;

import language.chat.meet.talk.host.AppHost;
import language.chat.meet.talk.host.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The premium store: an order through WeChat Pay, confirmed with the server before premium is given. */
@RunWith(RobolectricTestRunner.class)
public class PayPackageActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    /** WeChat reports the payment done: WXPayEntryActivity hands errCode 0 to the open store. */
    private void payFinished(PayPackageActivity store) {
        // Status 0 reaches the store through onNewIntent, the same path the payment result takes.
        // Following for 500 ms lets the store's check with the server come back.
        store.onNewIntent(new Intent(context, PayPackageActivity.class).putExtra("ARG_PAY_STATUS", 0));
        host.follow(500);
    }

    @Test
    public void unpaidOrderIsRefusedAndAPaidOneGivesPremium() throws Exception {
        Backend.me(context);
        PayPackageActivity store = (PayPackageActivity) host.start(new Intent(context, PayPackageActivity.class), 500);
        store.findViewById(R.id.btnPayPackage).performClick();
        // outTradeNo is private, so it is read by reflection. It becomes non-empty once the order
        // answer has arrived, and the wait gives it up to 5 s.
        assertTrue(Backend.waitFor(() -> !ReflectionHelpers.<String>getField(store, "outTradeNo").isEmpty(), 5000));

        payFinished(store);
        // The same success callback must not give premium while the server still has the order
        // unpaid.
        assertFalse(UserPrefs.INSTANCE.isVip(context));
        assertFalse(store.isFinishing());

        // Marking this exact order paid is the only change between the two callbacks.
        Backend.server().store.markPaid(ReflectionHelpers.getField(store, "outTradeNo"));
        payFinished(store);
        assertTrue(UserPrefs.INSTANCE.isVip(context));
        // The stored expiry is compared after times 1000, as seconds against the current time in
        // milliseconds.
        assertTrue(UserPrefs.INSTANCE.getOverTimeVip(context) * 1000 > System.currentTimeMillis());
        assertTrue(store.isFinishing());
    }
}
