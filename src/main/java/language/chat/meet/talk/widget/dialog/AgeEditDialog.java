/*
 * Shows an age wheel over the fixed strings "14" to "56" and reports the choice to an AgeListener.
 * newInstance stores the starting age in the arguments, and onCreateView looks that age up in ages
 * to set the wheel's starting index. Each wheel stop is forwarded as onScroll. OK reads the
 * wheel's index back through selectedAge, and both buttons dismiss the dialog.
 */
package language.chat.meet.talk.widget.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.qqtheme.framework.widget.WheelView;

import java.util.Arrays;
import java.util.List;

import language.chat.meet.talk.R;

public class AgeEditDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Holds 43 entries at indexes 0 to 42; wheel positions index straight into this array.
     */
    private static final String[] ages =  new String[]{
    "14",
    "15",
    "16",
    "17",
    "18",
    "19",
    "20",
    "21",
    "22",
    "23",
    "24",
    "25",
    "26",
    "27",
    "28",
    "29",
    "30",
    "31",
    "32",
    "33",
    "34",
    "35",
    "36",
    "37",
    "38",
    "39",
    "40",
    "41",
    "42",
    "43",
    "44",
    "45",
    "46",
    "47",
    "48",
    "49",
    "50",
    "51",
    "52",
    "53",
    "54",
    "55",
    "56",
    };

    /**
     * Index 6 is "20".
     */
    public static final String DEFAULT_AGE = ages[6];

    private WheelView agePicker;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvEditAgeOk:
                if (listener != null)
                    listener.onOk(selectedAge());
                break;
            case R.id.tvEditAgeCancel:
                if (listener != null)
                    listener.onCancel();
                break;
        }
        // Dismissing with state loss allowed avoids the exception a plain dismiss throws once the
        // host activity has saved its state.
        this.dismissAllowingStateLoss();
    }

    /**
     * Maps the wheel's index back to its age string. Before onCreateView has run there is no
     * wheel, and DEFAULT_AGE "20" is returned.
     */
    private String selectedAge() {
        if (agePicker != null) {
            int selectedIndex = agePicker.getSelectedIndex();
            return ages[selectedIndex];
        }
        return DEFAULT_AGE;
    }

    /**
     * The age travels in the arguments bundle, so a recreated fragment gets it again.
     */
    public static AgeEditDialog newInstance(String age) {
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_AGE", age);
        AgeEditDialog dialog = new AgeEditDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    private AgeListener listener;

    public AgeEditDialog setListener(AgeListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back presses and outside touches close the dialog with no listener call; only the two
        // buttons report.
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        final Window window = dialog.getWindow();
        // The title bar is removed before any content is shown, and the transparent background
        // leaves only the layout visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_edit_age, container, true);
        agePicker = (WheelView) rootView.findViewById(R.id.rvEditAge);
        TextView tvOk = (TextView) rootView.findViewById(R.id.tvEditAgeOk);
        TextView tvCancel = (TextView) rootView.findViewById(R.id.tvEditAgeCancel);
        // Index 3 is "17"; it is used only when there are no arguments.
        int defaultIndex = 3;
        Bundle args = getArguments();
        if (args != null) {
            // A missing key falls back to "18", which indexOf maps to 4; "25" would map to 11.
            String defaultAge = args.getString("BUNDLE_AGE", "18");
            List<String> ageList = Arrays.asList(ages);
            defaultIndex = ageList.indexOf(defaultAge);
        } else {
            defaultIndex = 3;
        }
        agePicker.setItems(ages, defaultIndex);
        agePicker.setVisibleItemCount(5);
        agePicker.setTextColor(getResources().getColor(R.color.filter_text_color_normal));
        agePicker.setTextSize(16.0f);
        WheelView.DividerConfig dividerConfig = new WheelView.DividerConfig();
        dividerConfig.setRatio(0.1f);
        dividerConfig.setColor(getResources().getColor(R.color.gry_line));
        dividerConfig.setAlpha(125);
        // The divider is 3 dp thick, converted to pixels for the current screen.
        dividerConfig.setThick((float) cn.qqtheme.framework.util.ConvertUtils.toPx(getActivity(), 3.0f));
        agePicker.setDividerConfig(dividerConfig);
        agePicker.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
            @Override
            public void onSelected(int position) {
                if (listener != null) {
                    // position indexes ages directly, so a stop on the third row reports "16".
                    listener.onScroll(ages[position]);
                }
            }
        });
        tvOk.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * 监听器
     */
    public interface AgeListener {
        void onScroll(String age);
        void onOk(String age);
        void onCancel();
    }
}
