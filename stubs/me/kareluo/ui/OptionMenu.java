/* Stand-in for kareluo's PopupMenuView (not served by the registry): one entry of the popup. */
package me.kareluo.ui;

public class OptionMenu {
    private final int id;
    private final CharSequence title;

    public OptionMenu(int id, CharSequence title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }
}
