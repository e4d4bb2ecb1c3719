package language.chat.meet.talk.widget.flowlayout;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes one tag view for each item of the list; a null list has no tags.
 */
public abstract class TagAdapter<T> {
    private final List<T> data;
    private Runnable onChanged;

    public TagAdapter(List<T> data) {
        // A given list is held, not copied; call notifyDataChanged after changing it.
        this.data = data == null ? new ArrayList<T>() : data;
    }

    public int getCount() {
        return data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /** Whether the tag shows as selected. */
    public boolean isSelected(int position, T t) {
        return false;
    }

    /** Makes the layout showing this adapter build its tags again. */
    public void notifyDataChanged() {
        if (onChanged != null) {
            onChanged.run();
        }
    }

    /**
     * Set by TagFlowLayout.setAdapter; only the layout that set it last is told.
     */
    void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }
}
