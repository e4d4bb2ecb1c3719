/*
 * Offers the album or the camera as a choice in a dialog with no title. Tapping either label calls
 * onAlbum or onCamera on the HeadListener, if one is set, and then dismisses. newInstance takes no
 * arguments, so the dialog carries no state beyond its listener.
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

public class HeadEditDialog extends DialogFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Routed by view id; only the album and camera labels are wired to this method in
        // onCreateView.
        switch (v.getId()) {
            case R.id.tvHeadAbulm:
                if (listener != null)
                    listener.onAlbum();
                break;
            case R.id.tvHeadCamera:
                if (listener != null)
                    listener.onCamera();
                break;
        }
        // Dismisses after any tap, with state loss allowed so it still works after the host has
        // saved its state.
        this.dismissAllowingStateLoss();
    }

    public static HeadEditDialog newInstance() {
        return new HeadEditDialog();
    }

    private HeadListener listener;

    public HeadEditDialog setListener(HeadListener listener) {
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
        // The title bar is removed and the window made transparent, so only the layout shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_edit_head, container, true);
        TextView abulmTV = (TextView) rootView.findViewById(R.id.tvHeadAbulm);
        TextView cameraTV = (TextView) rootView.findViewById(R.id.tvHeadCamera);
        abulmTV.setOnClickListener(this);
        cameraTV.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * 监听器
     */
    public interface HeadListener {
        void onAlbum();
        void onCamera();
    }
}
