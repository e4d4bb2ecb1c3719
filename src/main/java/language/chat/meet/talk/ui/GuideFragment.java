/*
 * Shows one page of the onboarding pager. newInstance packs a layout, an image, title and tip
 * string resource ids and a last-page flag into the arguments, and onCreateView reads them back,
 * fills the views and sets up navigation. The skip area on every page, and the start button on the
 * last page, open the login route and finish the host activity.
 */
package language.chat.meet.talk.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdario.common.router.RouterHelper;

import language.chat.meet.talk.R;

/**
 * 向导Fragment
 */

public class GuideFragment extends Fragment {

    private int layoutRes;
    private int imageRes;
    private int titleRes;
    private int tipsRes;
    private boolean isLastPage;

    /**
     * The argument keys written here must match the keys read in onCreateView. tipTitle and tips
     * are string resource ids, not text.
     */
    public static GuideFragment newInstance(int layoutId, int resDrawable, int tipTitle, int tips, boolean isLastPage) {
        GuideFragment newFragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putInt("guidefragmentlayout", layoutId);
        args.putInt("guidefragmentimage", resDrawable);
        args.putInt("TIPS", tips);
        args.putInt("TIPS_TITLE", tipTitle);
        args.putBoolean("islastguidepage", isLastPage);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        // Without arguments, every resource field keeps its default of 0.
        if (arguments != null) {
            layoutRes = arguments.getInt("guidefragmentlayout");
            imageRes = arguments.getInt("guidefragmentimage");
            isLastPage = arguments.getBoolean("islastguidepage");
            tipsRes = arguments.getInt("TIPS");
            titleRes = arguments.getInt("TIPS_TITLE");
        }

        // The layout must contain imgStep, tvDescTitle, tvDesc and flTopSkip. tvStart is optional,
        // because it is null-checked below.
        View view = inflater.inflate(layoutRes, container, false);
        ImageView imageView = view.findViewById(R.id.imgStep);
        imageView.setBackgroundResource(imageRes);
        TextView tvTitle = view.findViewById(R.id.tvDescTitle);
        tvTitle.setText(getResources().getString(titleRes));
        TextView tvTips = view.findViewById(R.id.tvDesc);
        tvTips.setText(getResources().getString(tipsRes));
        TextView tvStart = view.findViewById(R.id.tvStart);
        FrameLayout flTopSkip = view.findViewById(R.id.flTopSkip);
        flTopSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });
        // The start button appears only on the last page. INVISIBLE on the other pages keeps its
        // space, so the layout does not shift between pages.
        if (isLastPage) {
            if (tvStart != null) {
                tvStart.setVisibility(View.VISIBLE);
                tvStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLogin();
                    }
                });
            }
        } else if (tvStart != null) {
            tvStart.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    public void openLogin() {
        // Does nothing when the fragment is not attached to an activity.
        if (getActivity() != null) {
            RouterHelper.INSTANCE.navigate(getActivity(), "/ver/login");
            // Finishing the host means pressing back on the login screen does not return to the
            // guide.
            getActivity().finish();
        }
    }
}
