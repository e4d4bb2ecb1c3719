/*
 * Offers a two-way gender choice in a dialog with no title and a transparent background. Tapping
 * the male or female label calls the matching GenderListener method and then dismisses. The
 * listener is set through a chaining setter and may be null, in which case a tap only closes the
 * dialog.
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

import language.chat.meet.talk.R;

public class GenderEditDialog extends DialogFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Each click is routed by view id; only the two labels are given this listener in
        // onCreateView.
        switch (v.getId()) {
            case R.id.tvGenderFemale:
                if (listener != null)
                    listener.onFemale();
                break;
            case R.id.tvGenderMale:
                if (listener != null)
                    listener.onMale();
                break;
        }
        // Dismisses after any tap, with state loss allowed so the call does not throw once the
        // host has saved its state.
        this.dismissAllowingStateLoss();
    }

    public static GenderEditDialog newInstance() {
        return new GenderEditDialog();
    }

    private GenderListener listener;

    public GenderEditDialog setListener(GenderListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back presses or outside touches close the dialog with no listener call.
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        final Window window = dialog.getWindow();
        // The title bar is removed and the window background made transparent, so only the layout
        // shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_edit_gender, container, true);
        TextView maleTV = (TextView) rootView.findViewById(R.id.tvGenderMale);
        TextView femaleTV = (TextView) rootView.findViewById(R.id.tvGenderFemale);
        maleTV.setOnClickListener(this);
        femaleTV.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * 监听器
     */
    public interface GenderListener {
        void onMale();
        void onFemale();
    }
}
