/* Stand-in for kareluo's PopupMenuView (not served by the registry): the click callback; true
 * closes the popup. */
package me.kareluo.ui;

public class OptionMenuView {
    public interface OnOptionMenuClickListener {
        boolean onOptionMenuClick(int position, OptionMenu menu);
    }
}
