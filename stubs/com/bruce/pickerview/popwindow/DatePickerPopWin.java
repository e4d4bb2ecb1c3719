/* Stand-in for brucetoo's PickView (not served by the registry): a date picker in a popup at the
 * bottom of the screen, three wheels for year, month and day and a confirm button. */
package com.bruce.pickerview.popwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Locale;

public class DatePickerPopWin extends PopupWindow {

    public interface OnDatePickedListener {
        void onDatePickCompleted(int year, int month, int day, String dateDesc);
    }

    private final NumberPicker year, month, day;

    private DatePickerPopWin(final Builder builder) {
        super(builder.context);
        Context context = builder.context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // Only a confirm button is built here, while PickView's popup also has a cancel button
        // beside it.
        TextView confirm = new TextView(context);
        confirm.setText(builder.textConfirm);
        confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.btnTextSize);
        confirm.setGravity(Gravity.END);
        confirm.setPadding(32, 24, 32, 24);
        root.addView(confirm);
        LinearLayout wheels = new LinearLayout(context);
        year = wheel(wheels, builder.minYear, builder.maxYear);
        month = wheel(wheels, 1, 12);
        // Every month gets days 1 to 31 here, so a date such as February 30 can be confirmed;
        // PickView's picker limits the day wheel to the length of the chosen month.
        day = wheel(wheels, 1, 31);
        root.addView(wheels);
        String[] chosen = builder.dateChose.split("-");
        year.setValue(Integer.parseInt(chosen[0]));
        month.setValue(Integer.parseInt(chosen[1]));
        day.setValue(Integer.parseInt(chosen[2]));
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        confirm.setOnClickListener(v -> {
            String desc = String.format(Locale.US, "%d-%02d-%02d", year.getValue(), month.getValue(), day.getValue());
            builder.listener.onDatePickCompleted(year.getValue(), month.getValue(), day.getValue(), desc);
            dismiss();
        });
    }

    private static NumberPicker wheel(LinearLayout parent, int min, int max) {
        NumberPicker picker = new NumberPicker(parent.getContext());
        picker.setMinValue(min);
        picker.setMaxValue(max);
        parent.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    public void showPopWin(Activity activity) {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public static class Builder {
        private final Context context;
        private final OnDatePickedListener listener;
        private String textConfirm = "Confirm";
        private int btnTextSize = 16;
        private int minYear = 1900;
        private int maxYear = 2100;
        private String dateChose = "2000-1-1";

        public Builder(Context context, OnDatePickedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder textConfirm(String text) {
            textConfirm = text;
            return this;
        }

        public Builder btnTextSize(int size) {
            btnTextSize = size;
            return this;
        }

        /** The wheels' text size; the platform wheel keeps its own. */
        public Builder viewTextSize(int size) {
            return this;
        }

        public Builder minYear(int year) {
            minYear = year;
            return this;
        }

        public Builder maxYear(int year) {
            maxYear = year;
            return this;
        }

        /** The date shown first, as "yyyy-M-d". */
        public Builder dateChose(String date) {
            dateChose = date;
            return this;
        }

        public DatePickerPopWin build() {
            return new DatePickerPopWin(this);
        }
    }
}
