/*
 * Shows a full-width popup for picking filter values of one kind (language, gender, age or
 * country) and hands the result to a FilterListener as a single string. The constructor fixes the
 * kind. List kinds show the model's options in a RecyclerView through FilterAdapter, while AGE
 * shows a range bar and keeps its value in ageRange. getSelectedValue, hasSelection and
 * clearSelection all switch on the same type to read or reset that state. A confirm tap sends the
 * value and dismisses, except for COUNTRY without VIP privilege, which clears the picks and
 * navigates to the "/ver/pay" route instead.
 */
package language.chat.meet.talk.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import com.obdario.common.router.RouterHelper;
import com.obdario.common.userprefs.UserPrefs;
import language.chat.meet.talk.R;
import language.chat.meet.talk.mvp.model.MeetPageModel;
import language.chat.meet.talk.widget.holder.ItemHolder;

/**
 * 筛选弹窗
 */
public class FilterPopup extends PopupWindow {

    /**
     * Host activity, used for inflating views, reading resources, the VIP check and navigation.
     */
    private final Activity activity;
    /**
     * Holds the model's own list for the chosen kind, since the assignment shares it rather than
     * copying it; for AGE it stays the initial empty list.
     */
    private List<MeetPageModel.FilterOption> options = new ArrayList<>();
    /**
     * Assigned once in initView; every switch in the class branches on it.
     */
    private FilterType type;
    //选择新的筛选项时是否保留其他已经选择的项
    private boolean keepSelection = false;
    /**
     * Created only for the three list kinds, so it stays null for AGE; clearSelection touches it
     * only on the list branches.
     */
    private FilterAdapter adapter;
    /**
     * Age range control; its change callback is attached only for AGE and writes both ageRange and
     * ageText.
     */
    private RangeSeekBar rangeBar;

    /**
     * Builds and wires the whole popup up front; the caller still has to show the window.
     */
    public FilterPopup(Activity activity, MeetPageModel data, FilterType type) {
        this.activity = activity;
        initView(data, type);
    }

    private void initView(MeetPageModel data, FilterType type) {
        // Inflated without a parent because the popup window, not a view tree, holds the content.
        View contentView = View.inflate(activity, R.layout.flow_pop_listview, null);

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup takes input focus; outside touches are not set to dismiss it.
        this.setFocusable(true);
        this.setOutsideTouchable(false);

        // 设置透明背景
        ColorDrawable dw = new ColorDrawable(activity.getResources().getColor(R.color.transparent));
        this.setBackgroundDrawable(dw);

        RecyclerView typeListView = (RecyclerView) contentView.findViewById(R.id.listview);
        LinearLayout ageLayout = (LinearLayout) contentView.findViewById(R.id.llAgeFilter);
        ageText = (TextView) contentView.findViewById(R.id.tvFilterAge);
        confirmButton = (TextView) contentView.findViewById(R.id.tv_confirm);
        resetButton = (TextView) contentView.findViewById(R.id.tv_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset only notifies the listener; the popup does not clear its own selection
                // here.
                if (listener != null) {
                    listener.onReset();
                }
            }
        });
        rangeBar = (RangeSeekBar) contentView.findViewById(R.id.rangeBar);
        // Runs before the range listener is attached, so the initial setValue(14, 60) only sets
        // the bar and the label, and ageRange stays empty.
        resetAgeRange();

        final TextView vipTitle = (TextView) contentView.findViewById(R.id.tvVipTitle);
        final FrameLayout btnConfirm = (FrameLayout) contentView.findViewById(R.id.fl_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // COUNTRY needs VIP privilege. Without it the picks are discarded, a toast is
                // shown, the "/ver/pay" route is opened, and the listener is never called.
                if (type == FilterType.COUNTRY && !UserPrefs.INSTANCE.hasVipPrivilege(activity)) {
                    clearSelection();
                    Toast.makeText(activity, R.string.txt_filter_need_vip, Toast.LENGTH_SHORT).show();
                    RouterHelper.INSTANCE.navigate(activity, "/ver/pay");
                } else {
                    if (listener != null) {
                        listener.onConfirm(getSelectedValue());
                    }
                }
                // The popup closes on every confirm tap, whichever branch ran.
                dismiss();
            }
        });
        contentView.findViewById(R.id.placeHolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 拦截点击，不做处理
            }
        });

        this.type = type;
        switch (type) {
            case LANGUAGE:
                options = data.langFilters;
                // LANGUAGE is single-choice: a row tap clears every other pick first.
                keepSelection = false;
                adapter = new FilterAdapter();
                LinearLayoutManager typeLayout = new LinearLayoutManager(activity);
                // A zero change duration makes notifyItemChanged redraw a toggled row at once
                // instead of running the change animation.
                typeListView.getItemAnimator().setChangeDuration(0L);
                typeListView.setLayoutManager(typeLayout);
                typeListView.setAdapter(adapter);
                typeListView.setVisibility(View.VISIBLE);
                ageLayout.setVisibility(View.GONE);
                rangeBar.setVisibility(View.GONE);
                vipTitle.setVisibility(View.GONE);
                // Only COUNTRY shows the diamond on the confirm button.
                setVipIcon(false);
                break;
            case GENDER:
                options = data.genderFilters;
                keepSelection = false;
                adapter = new FilterAdapter();
                //布局管理器
                LinearLayoutManager manager = new LinearLayoutManager(activity);
                typeListView.getItemAnimator().setChangeDuration(0L);
                typeListView.setLayoutManager(manager);
                typeListView.setAdapter(adapter);
                typeListView.setVisibility(View.VISIBLE);
                ageLayout.setVisibility(View.GONE);
                rangeBar.setVisibility(View.GONE);
                vipTitle.setVisibility(View.GONE);
                setVipIcon(false);
                break;
            case AGE:
                // AGE has no list, so options stays empty and adapter stays null.
                keepSelection = false;
                typeListView.setVisibility(View.GONE);
                ageLayout.setVisibility(View.VISIBLE);
                rangeBar.setVisibility(View.VISIBLE);
                vipTitle.setVisibility(View.GONE);
                rangeBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
                    @Override
                    public void onRangeChanged(RangeSeekBar view, float min, float max) {
                        // The casts truncate the float thumbs. For example, 17.8 and 30.2 become
                        // 17 and 30, giving ageRange "17,30" and the label "17-30".
                        int begin = (int) min;
                        int end = (int) max;
                        ageRange = begin + "," + end;
                        ageText.setText(String.format("%s-%s", begin, end));
                    }
                });
                setVipIcon(false);
                break;
            case COUNTRY:
                options = data.countryFilters;
                // COUNTRY alone keeps earlier picks, so several countries can be selected at once.
                keepSelection = true;
                adapter = new FilterAdapter();
                // Country rows are laid out in two columns.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 2);
                typeListView.setLayoutManager(gridLayoutManager);
                typeListView.getItemAnimator().setChangeDuration(0L);
                typeListView.setAdapter(adapter);
                typeListView.setVisibility(View.VISIBLE);
                ageLayout.setVisibility(View.GONE);
                rangeBar.setVisibility(View.GONE);
                vipTitle.setVisibility(View.VISIBLE);
                setVipIcon(true);
                break;
        }
    }


    private TextView resetButton;
    /**
     * Shows the current range as "min-max"; it is found before resetAgeRange first runs, so that
     * call can set it.
     */
    private TextView ageText;
    /**
     * Puts the diamond icon left of the confirm text when shouldDraw is true, and removes every
     * compound drawable otherwise. It does nothing before confirmButton is found.
     */
    public void setVipIcon(boolean shouldDraw) {
        if (confirmButton != null) {
            if (shouldDraw) {
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_diamond, 0, 0, 0);
            } else {
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    private TextView confirmButton;
    /**
     * Builds the string passed to onConfirm. For list kinds it is the ids of selected options
     * joined by commas in list order, so selected ids "a" and "c" give "a,c" and no selection
     * gives "". For AGE it returns ageRange, which is "" until the range callback has fired.
     */
    private String getSelectedValue() {
        String value = "";
        switch (type) {
            case LANGUAGE:
            case GENDER:
            case COUNTRY:
                List<String> list = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                MeetPageModel.FilterOption item;
                for (int i = 0; i < options.size(); i++) {
                    item = options.get(i);
                    if (item.selected) {
                        list.add(item.id);
                    }
                }
                for (int i = 0; i < list.size(); i++) {
                    String id = list.get(i);
                    // The comma follows every id but the last, so there is no trailing separator.
                    if (i < list.size() - 1) {
                        sb.append(id).append(",");
                    } else {
                        sb.append(id);
                    }
                }
                value = sb.toString();
                break;
            case AGE:
                value = ageRange;
                break;
        }
        return value;
    }

    /**
     * Holds "min,max" from the range bar, or "" when no age filter has been chosen.
     */
    private String ageRange = "";
    /**
     * For list kinds, unselects every option and redraws the list. For AGE, restores the 14 to 60
     * default and empties ageRange. It also runs on each row tap in single-choice mode.
     */
    public void clearSelection() {
        MeetPageModel.FilterOption item;
        switch (type) {
            case LANGUAGE:
            case GENDER:
            case COUNTRY:
                for (int i = 0; i < options.size(); i++) {
                    item = options.get(i);
                    if (item.selected) {
                        item.setSelected(false);
                    }
                }
                // A full refresh, since any number of rows may have changed.
                adapter.notifyDataSetChanged();
                break;
            case AGE:
                resetAgeRange();
                break;
        }
    }

    /**
     * Receives reset and confirm events. When it is null those taps do nothing beyond the confirm
     * button's dismiss.
     */
    private FilterListener listener;

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * True when any option is selected (the loop stops at the first one) or, for AGE, when
     * ageRange is non-empty.
     */
    public boolean hasSelection() {
        boolean hasSelection = false;
        switch (type) {
            case LANGUAGE:
            case GENDER:
            case COUNTRY:
                for (int i = 0; i < options.size(); i++) {
                    MeetPageModel.FilterOption item = options.get(i);
                    if (item.selected) {
                        hasSelection = true;
                        break;
                    }
                }
                break;
            case AGE:
                hasSelection = !TextUtils.isEmpty(ageRange);
                break;
        }
        return hasSelection;
    }

    /**
     * Binds rows straight from the outer options list, so selection changes show only after a
     * notify call.
     */
    private class FilterAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return options.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((ItemHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
            return ItemHolder.create(activity, parent, R.layout.rv_item_filter);
        }

        /**
         * Wires the row tap and paints selection. A selected row shows the vertical line in
         * label_text color; other rows hide the line with INVISIBLE, keeping its space, and use
         * text_des.
         */
        public void bindItem(final ItemHolder holder, final int position) {
            final MeetPageModel.FilterOption option = options.get(position);
            LinearLayout llRoot = (LinearLayout) holder.findView(R.id.llLanguageRoot);
            llRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In single-choice mode clearSelection unselects everything first. So tapping
                    // the row that is already selected leaves it selected: it is cleared, then the
                    // check below sees it unselected and selects it again.
                    if (!keepSelection) {
                        clearSelection();
                    }
                    // With keepSelection the tap toggles just this option.
                    if (option.selected) {
                        //取消选中
                        option.setSelected(false);
                        notifyItemChanged(position);
                    } else {
                        option.setSelected(true);
                        notifyItemChanged(position);
                    }
                }
            });
            TextView title = (TextView) holder.findView(R.id.tvTitle);
            title.setText(option.name);
            View line = holder.findView(R.id.verticalLine);
            if (option.selected) {
                line.setVisibility(View.VISIBLE);
                title.setTextColor(activity.getResources().getColor(R.color.label_text));
            } else {
                line.setVisibility(View.INVISIBLE);
                title.setTextColor(activity.getResources().getColor(R.color.text_des));
            }
        }
    }

    /**
     * The four filter kinds; each picks a layout branch in initView and a value format in
     * getSelectedValue.
     */
    public enum FilterType {
        LANGUAGE, GENDER, AGE, COUNTRY
    }

    /**
     * Restores the age range to 14 to 60 and clears ageRange. The null checks let it run before
     * the views are found, and the DefaultLocale lint warning is suppressed for the %d format
     * below.
     */
    @SuppressLint("DefaultLocale")
    private void resetAgeRange() {
        ageRange = "";
        if (rangeBar != null) {
            rangeBar.setValue(14, 60);
        }
        if (ageText != null) {
            ageText.setText(String.format("%d-%d", 14, 60));
        }
    }

    /**
     * Callback for the popup's reset and confirm buttons.
     */
    public interface FilterListener {
        void onReset();

        /**
         * Receives getSelectedValue's string: either comma-joined ids or "min,max".
         */
        void onConfirm(String value);
    }
}
