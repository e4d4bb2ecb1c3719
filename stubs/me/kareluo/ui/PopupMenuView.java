/* Stand-in for kareluo's PopupMenuView (not served by the registry): a popup that lists the items
 * of a menu resource next to an anchor and reports the one tapped. */
package me.kareluo.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopupMenuView extends PopupWindow {
    private final LinearLayout list;
    private OptionMenuView.OnOptionMenuClickListener listener;

    public PopupMenuView(Context context, int menuRes, Menu menu) {
        super(context);
        new MenuInflater(context).inflate(menuRes, menu);
        list = new LinearLayout(context);
        list.setBackgroundColor(Color.DKGRAY);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            final int position = i;
            TextView text = new TextView(context);
            text.setText(item.getTitle());
            text.setTextColor(Color.WHITE);
            text.setPadding(24, 16, 24, 16);
            text.setOnClickListener(v -> {
                if (listener == null || listener.onOptionMenuClick(position, new OptionMenu(item.getItemId(), item.getTitle()))) {
                    dismiss();
                }
            });
            list.addView(text);
        }
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
    }

    public void setOrientation(int orientation) {
        list.setOrientation(orientation);
    }

    public void setOnMenuClickListener(OptionMenuView.OnOptionMenuClickListener listener) {
        this.listener = listener;
    }

    /**
     * This stub always drops below the anchor, while the library picks a side that fits and draws
     * an arrow toward the anchor.
     */
    public void show(android.view.View anchor) {
        showAsDropDown(anchor);
    }
}
