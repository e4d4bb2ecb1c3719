/*
 * Hosts the first-run guide: a ViewPager of three GuideFragment pages with a drawable page
 * indicator underneath. Page changes reach this activity through the indicator, which keeps itself
 * visible. On creation the activity records in preferences that the first launch has been handled.
 * The last page, and the skip control on every page, leave through GuideFragment's login
 * navigation.
 */
package language.chat.meet.talk.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.obdario.common.ui.PrefsUtil;
import com.obdario.common.weiget.DrawablePageIndicator;

import language.chat.meet.talk.R;

/**
 * 导览引导界面
 */

@Route(path = "/app/guide")
public class TourGuideActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private GuideAdapter adapter;
    private DrawablePageIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_guide);

        viewPager = findViewById(R.id.viewpager);
        adapter = new GuideAdapter(getSupportFragmentManager());
        // The adapter is set before the indicator is attached, so the indicator can read the page
        // count from the pager.
        viewPager.setAdapter(adapter);

        indicator = findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        indicator.setNormalDrawable(R.drawable.indicator_normal);
        indicator.setSelectedDrawable(R.drawable.indicator_selected);
        // Page-change callbacks are registered on the indicator rather than on the pager, and the
        // indicator passes them on to this activity.
        indicator.setOnPageChangeListener(this);
        // Marks page 0 as selected at startup so the indicator shows the first page before any
        // swipe.
        indicator.onPageSelected(0);

        // The flag is written as soon as the guide opens, so it is set even if the user leaves
        // without finishing the pages.
        PrefsUtil.putValue(this, "IS_FIRST_LAUNCH", false);
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position. The
     * fragment manager keeps fragments that were already created.
     */
    public class GuideAdapter extends FragmentPagerAdapter {

        GuideAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {

            GuideFragment fragment;

            // Positions 0 to 2 map to guide steps 1 to 3. Only step 3 passes true for isLastPage,
            // which shows the start button.
            switch (i) {
                case 0:
                    fragment = GuideFragment.newInstance(
                            R.layout.splash_viewpager_start,
                            R.drawable.icon_user_guide_step_1,
                            R.string.txt_guide_title_step1,
                            R.string.txt_guide_desc_step1,
                            false);
                    break;
                case 1:
                    fragment = GuideFragment.newInstance(
                            R.layout.splash_viewpager_start,
                            R.drawable.icon_user_guide_step_2,
                            R.string.txt_guide_title_step2,
                            R.string.txt_guide_desc_step2,
                            false);
                    break;
                case 2:
                    fragment = GuideFragment.newInstance(
                            R.layout.splash_viewpager_start,
                            R.drawable.icon_user_guide_step_3,
                            R.string.txt_guide_title_step3,
                            R.string.txt_guide_desc_step3,
                            true);
                    break;
                // Repeats step 3. getCount limits positions to 0 through 2.
                default:
                    fragment = GuideFragment.newInstance(
                            R.layout.splash_viewpager_start,
                            R.drawable.icon_user_guide_step_3,
                            R.string.txt_guide_title_step3,
                            R.string.txt_guide_desc_step3,
                            true);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the number of explicit cases in getItem.
            return 3;
        }

    }

    /**
     * position is not used here; the indicator is simply made visible.
     */
    private void showIndicator(int position) {
        indicator.setVisibility(View.VISIBLE);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        showIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Every scroll state is received but none of them triggers any action.
        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                break;
        }
    }
}
