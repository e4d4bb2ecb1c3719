/*
 * Shows a text input dialog with no title bar, whose title and two button labels come from the
 * arguments newInstance stores. Both buttons hand the typed text to the InputListener, OK through
 * onOk and cancel through onCancel, and then dismiss. Closing by back press or outside touch
 * reports nothing.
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
import android.widget.EditText;
import android.widget.TextView;

import language.chat.meet.talk.R;

public class InputEditDialog extends DialogFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Both branches read the EditText at click time, so cancel also passes what was typed.
        switch (v.getId()) {
            case R.id.tvInputOk:
                if (listener != null)
                    listener.onOk(getText());
                break;
            case R.id.tvInputCancel:
                if (listener != null)
                    listener.onCancel(getText());
                break;
        }
        // Dismisses with state loss allowed so the call does not throw after the host has saved
        // its state.
        this.dismissAllowingStateLoss();
    }

    /**
     * Returns the field's current text, or "" while onCreateView has not yet found the EditText.
     */
    private String getText() {
        if (input != null) {
            return input.getText().toString();
        }
        return "";
    }

    /**
     * The three labels ride in the arguments bundle. A null one reads back as "" in onCreateView,
     * since getString with a default also covers an explicit null value.
     */
    public static InputEditDialog newInstance(String title, String ok, String cancel) {
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_TITLE", title);
        bundle.putString("BUNDLE_OK_BTN_TEXT", ok);
        bundle.putString("BUNDLE_CANCEL_BTN_TEXT", cancel);
        InputEditDialog dialog = new InputEditDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    private InputListener listener;

    private EditText input;

    public InputEditDialog setListener(InputListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back presses or outside touches may close the dialog, with no listener call.
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        final Window window = dialog.getWindow();
        // The title bar is removed and the window made transparent, so only the layout shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_edit_input, container, true);
        // tvConfirm is the cancel view and receives the cancel label; tvInput is the OK view and
        // receives the OK label.
        TextView tvConfirm = (TextView) rootView.findViewById(R.id.tvInputCancel);
        tvConfirm.setOnClickListener(this);
        TextView tvInput = (TextView) rootView.findViewById(R.id.tvInputOk);
        tvInput.setOnClickListener(this);
        TextView title = (TextView) rootView.findViewById(R.id.tvInputTitle);
        input = (EditText) rootView.findViewById(R.id.edtInput);
        Bundle bundle = getArguments();
        // Without arguments the title and buttons keep the layout's own texts.
        if (bundle != null) {
            title.setText(bundle.getString("BUNDLE_TITLE", ""));
            tvInput.setText(bundle.getString("BUNDLE_OK_BTN_TEXT", ""));
            tvConfirm.setText(bundle.getString("BUNDLE_CANCEL_BTN_TEXT", ""));
        }
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * 监听器
     */
    public interface InputListener {
        void onOk(String content);
        void onCancel(String content);
    }
}
