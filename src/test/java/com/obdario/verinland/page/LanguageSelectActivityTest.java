/*
 * Opens LanguageSelectActivity through AppHost with a list passed under "preload_language_list"
 * and reads the rows its RecyclerView holds. With a non-empty preload, those beans are the rows.
 * Tapping one sets result code 2307 and hands the bean back under "language_key". With an empty
 * preload, the screen fetches the native list itself and shows recommends plus languages.
 */
package com.obdario.verinland.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.obdario.common.api.ApiClient;
import com.obdario.common.model.LanguageBean;
import com.obdario.verinland.R;

import language.chat.meet.talk.host.AppHost;
import language.chat.meet.talk.host.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/** The native language list: preloaded or fetched, and the tapped one handed back. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSelectActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private LanguageSelectActivity open(ArrayList<LanguageBean> preload) {
        // Backend.server() runs before the start, so what it sets up is in place if the screen
        // fetches.
        Backend.server();
        Intent intent = new Intent(context, LanguageSelectActivity.class).putParcelableArrayListExtra("preload_language_list", preload);
        // A 1000 ms quiet window leaves time for a fetched answer to arrive and fill the list.
        return (LanguageSelectActivity) new AppHost().start(intent, 1000);
    }

    private RecyclerView list(LanguageSelectActivity screen) {
        // RecyclerView creates no view holders until it is measured and laid out. Without these
        // two calls, findViewHolderForAdapterPosition would find nothing to click.
        RecyclerView list = screen.findViewById(R.id.languageList);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void preloadedListShownAndTappedLanguageReturned() throws Exception {
        ArrayList<LanguageBean> preload = new ArrayList<>();
        preload.add(new LanguageBean(new JSONObject().put("id", 41).put("language", "Esperanto")));
        preload.add(new LanguageBean(new JSONObject().put("id", 42).put("language", "Latin")));
        LanguageSelectActivity screen = open(preload);
        RecyclerView list = list(screen);
        assertEquals(2, list.getAdapter().getItemCount());

        // Position 1 is the second preloaded bean, the one with id 42.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.languageSelectRoot).performClick();

        ShadowActivity shadow = shadowOf(screen);
        assertEquals(2307, shadow.getResultCode());
        // The returned parcelable must be the tapped bean, so its id is 42 and not the first row's
        // 41.
        assertEquals(42, ((LanguageBean) shadow.getResultIntent().getParcelableExtra("language_key")).getId());
    }

    @Test
    public void emptyPreloadFetchesNativeLanguages() {
        RecyclerView list = list(open(new ArrayList<>()));
        // The same endpoint is asked again through ApiClient.getNative, so the expected count
        // follows whatever the server serves. For example, 3 recommends and 20 languages must give
        // 23 rows.
        JSONObject served = Backend.call(cb -> ApiClient.INSTANCE.getNative(context, cb)).data();
        assertEquals(served.optJSONArray("recommends").length() + served.optJSONArray("languages").length(), list.getAdapter().getItemCount());
    }
}
