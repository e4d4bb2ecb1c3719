/*
 * A confirmation dialog with a title, a description and two text buttons, shown without a frame on
 * a transparent window. newInstance stores the four strings in the fragment arguments, and
 * onCreateView reads them back when the view is built. setListener attaches the callback
 * separately, and each button press reports to it before the dialog closes.
 */
package language.chat.meet.talk.widget.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import language.chat.meet.talk.R;

/**
 * The listener is kept only in this instance, not in the arguments, so a fragment that the system
 * recreates has a null listener; the null checks then reduce a click to just dismissing.
 */
public class TwoButtonDialog extends DialogFragment implements View.OnClickListener {

    private ButtonListener listener;

    @Override
    public void onClick(View v) {
        // Every click on either button dismisses the dialog after the callback runs, so a callback
        // cannot keep it open. dismissAllowingStateLoss avoids the exception a plain dismiss
        // throws once the activity state has been saved.
        switch (v.getId()) {
            case R.id.tvLeft:
                if (listener != null) listener.onLeftClick();
                break;

            case R.id.tvRight:
                if (listener != null) listener.onRightClick();
                break;
        }
        dismissAllowingStateLoss();
    }

    public static TwoButtonDialog newInstance(String title, String desc, String leftBtnText, String rightBtnText) {
        Bundle args = new Bundle();
        args.putString("BUNDLE_TITLE", title);
        args.putString("BUNDLE_DESC", desc);
        args.putString("BUNDLE_LEFT_BTN_TEXT", leftBtnText);
        args.putString("BUNDLE_RIGHT_BTN_TEXT", rightBtnText);
        TwoButtonDialog fragment = new TwoButtonDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public TwoButtonDialog setListener(ButtonListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back and other cancels still close the dialog, but they bypass onClick, so neither
        // listener method is called.
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // The title feature has to be dropped here, before the fragment later sets its view as the
        // dialog content. The transparent background lets the layout's own shape show instead of
        // the default window frame.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing argument keys fall back to "", so an absent title or description hides its view.
        // The button texts are set even when empty, so both buttons always stay visible.
        View rootView = inflater.inflate(R.layout.dialog_two_button, container, true);

        TextView tvLeft = rootView.findViewById(R.id.tvLeft);
        tvLeft.setOnClickListener(this);

        TextView tvRight = rootView.findViewById(R.id.tvRight);
        tvRight.setOnClickListener(this);

        TextView tvTitle = rootView.findViewById(R.id.tvDialogTitle);
        TextView tvDesc = rootView.findViewById(R.id.tvDialogDesc);
        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString("BUNDLE_TITLE", "");
            tvTitle.setText(title);
            if (TextUtils.isEmpty(title)) tvTitle.setVisibility(View.GONE);

            String desc = args.getString("BUNDLE_DESC", "");
            tvDesc.setText(desc);
            if (TextUtils.isEmpty(desc)) tvDesc.setVisibility(View.GONE);

            String leftBtnText = args.getString("BUNDLE_LEFT_BTN_TEXT", "");
            tvLeft.setText(leftBtnText);

            String rightBtnText = args.getString("BUNDLE_RIGHT_BTN_TEXT", "");
            tvRight.setText(rightBtnText);
        }
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public interface ButtonListener {
        void onLeftClick();

        void onRightClick();
    }
}
