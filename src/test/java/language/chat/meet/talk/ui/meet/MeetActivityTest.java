/*
 * Robolectric tests walk the meet flow as a user would. openMeet starts MainActivity, taps its
 * meetYou view and waits until MeetActivity has wired btnMeet. Each test then taps btnMeet and
 * follows the screens that come next: MeetLoadingActivity, MeetResultActivity and
 * ChatMessageActivity, or the store once the day's meets are spent. All data comes from the server
 * behind Backend, seeded here with the user and one peer. The failure cases change single
 * endpoints only inside a try-with-resources block.
 */
package language.chat.meet.talk.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.obdario.common.api.ApiClient;
import com.obdario.common.model.PersonBean;
import com.obdario.verinland.page.PayPackageActivity;

import language.chat.meet.talk.R;
import language.chat.meet.talk.constant.GenderValues;
import language.chat.meet.talk.host.AppHost;
import language.chat.meet.talk.host.Backend;
import language.chat.meet.talk.host.Peer;
import language.chat.meet.talk.profile.MeetResultModel;
import language.chat.meet.talk.ui.chat.activity.ChatMessageActivity;
import language.chat.meet.talk.ui.home.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** "Meet someone" from the main screen's Meet button, against the people on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MeetActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();

    @Before
    public void someoneToMeet() throws Exception {   // with a picture, as the meet screen shows them
        Backend.me(context);
        // The photo URL is the server's img/banner.png route, so MeetActivity gets a picture it
        // can actually load.
        Peer.create(context, new JSONObject().put("name", "Mia").put("sex", "2").put("age", "24")
                .put("photo", Backend.server().baseUrl() + "img/banner.png"));
    }

    /** Opens the main screen and taps its Meet button; answers the meet screen once its pictures are in. */
    private Activity openMeet() {
        Activity main = host.start(new Intent(context, MainActivity.class), 300);
        assertTrue(Backend.waitFor(() -> !AppHost.shown(main.getWindow().getDecorView(), R.id.meetYou).isEmpty(), 5000));
        AppHost.shown(main.getWindow().getDecorView(), R.id.meetYou).get(0).performClick();
        Activity meet = host.follow(300);
        assertEquals(MeetActivity.class, meet.getClass());
        // btnMeet gets its listener only after MeetActivity's data has arrived, and performClick
        // on a view without a listener does nothing, so tapping before this wait would test
        // nothing.
        assertTrue(Backend.waitFor(() -> meet.findViewById(R.id.btnMeet).hasOnClickListeners(), 10000));
        return meet;
    }

    @Test
    public void meetButtonLeadsThroughTheMatchToTheChat() {
        Activity meet = openMeet();
        meet.findViewById(R.id.btnMeet).performClick();
        // Robolectric records started activities rather than running them, so the loading screen
        // is built by hand from the recorded intent, keeping its extras.
        Intent loadingIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity loading = host.start(loadingIntent, 0);
        assertEquals(MeetLoadingActivity.class, loading.getClass());
        TextView hint = loading.findViewById(R.id.tvMatchHint);
        assertTrue(Backend.waitFor(() -> hint.getText().length() > 0, 2000));   // the matching hint cycles

        Activity result = host.follow(2500);
        assertEquals(MeetResultActivity.class, result.getClass());
        // The match travels in the result's intent, under the key read through MeetActivity's
        // Kotlin companion getter.
        MeetResultModel match = (MeetResultModel) result.getIntent().getSerializableExtra(MeetActivity.Companion.getMeetKey());
        assertFalse(match.getIdentify().isEmpty());   // whomever the server matched

        result.findViewById(R.id.tvKnowTa).performClick();
        Activity chat = host.follow(500);
        assertEquals(ChatMessageActivity.class, chat.getClass());
        // The chat must open on the matched person: the PersonBean under "chat_object" carries the
        // same identify.
        assertEquals(match.getIdentify(), ((PersonBean) chat.getIntent().getParcelableExtra("chat_object")).getIdentify());
    }

    @Test
    public void withNoPicturesTheAnimationStillLeadsToTheMatch() throws Exception {
        // The new server no longer holds Mia, and it skips users with an empty pic when it lists
        // pictures, so MeetActivity starts with an empty picture list.
        Backend.newServer();
        Backend.me(context);
        Peer.create(context, new JSONObject().put("name", "Nopic").put("sex", "2"));
        Activity meet = openMeet();
        meet.findViewById(R.id.btnMeet).performClick();
        Activity result = host.follow(2500);
        assertEquals(MeetResultActivity.class, result.getClass());
        // Nopic is the only other user on the new server, so the match can only be Nopic.
        assertTrue(AppHost.visibleTexts(result).contains("Nopic"));
    }

    @Test
    public void aPictureThatFailsToLoadLeavesTheMeetButtonWorking() throws Exception {
        // No upload named missing.png exists and no route matches it, so the server answers 404
        // and one of MeetActivity's pictures never loads.
        Peer.create(context, new JSONObject().put("name", "Gone").put("photo", Backend.server().baseUrl() + "uploads/missing.png"));
        Activity meet = openMeet();
        meet.findViewById(R.id.btnMeet).performClick();
        assertEquals(MeetLoadingActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void meetInfoThatFailsToLoadIsSaid() throws Exception {
        // The 500 answer lasts only for this block, long enough for MeetActivity's start to fetch
        // its meet info; ShadowToast keeps the latest toast, so it can still be read afterwards.
        try (AutoCloseable down = Backend.answer("api/v2/get/acrosspic", 500, "")) {
            host.start(new Intent(context, MeetActivity.class), 500);
        }
        assertEquals(context.getString(R.string.network_disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMatchThatArrivesAfterTheAnimationStillOpens() throws Exception {
        Activity meet = openMeet();
        // The match is held back as long as the 2500 ms the other tests allow for the whole
        // animation, so it lands after it; follow therefore allows 4000 ms.
        try (AutoCloseable slow = Backend.late("api/v2/get/across", 2500)) {
            meet.findViewById(R.id.btnMeet).performClick();
            assertEquals(MeetResultActivity.class, host.follow(4000).getClass());
        }
    }

    @Test
    public void meetingsUsedUpOpenTheStore() {
        // Each getAcross call counts against the server's daily meets; the test relies on three
        // calls using them all up, so the screen shows today_num_done.
        for (int i = 0; i < 3; i++) {
            Backend.call(cb -> ApiClient.INSTANCE.getAcross(context, GenderValues.INSTANCE.defaultGender(), cb));
        }
        Activity meet = openMeet();
        assertTrue(AppHost.visibleTexts(meet).contains(context.getString(R.string.today_num_done)));

        meet.findViewById(R.id.btnMeet).performClick();
        assertEquals(PayPackageActivity.class, host.follow(300).getClass());
    }
}
