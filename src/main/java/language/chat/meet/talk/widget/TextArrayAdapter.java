package language.chat.meet.talk.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter that shows each item's text in a TextView and marks the row at selectedPosition as
 * selected. The list starts empty.
 */
public class TextArrayAdapter<T> extends BaseAdapter {

    /**
     * Contains the list of objects that represent the data of this adapter.
     */
    private List<T> items;

    /**
     * Nothing in this class locks on this object.
     */
    private final Object lock = new Object();

    /**
     * The resource indicating what views to inflate to display the content of
     * this array adapter.
     */
    private int resource;

    /**
     * The resource indicating what views to inflate to display the content of
     * this array adapter in a drop down widget.
     */
    private int dropDownResource;

    /**
     * If the inflated resource is not a TextView, fieldId is used to find a
     * TextView inside the inflated views hierarchy. This field must contain the
     * identifier that matches the one defined in the resource file.
     */
    private int fieldId = 0;

    /**
     * Set when the data set has changed.
     */
    private boolean dirty = true;

    /**
     * Context under which this TextArrayAdapter is running.
     */
    private Context context;

    private LayoutInflater inflater;

    /**
     * Set by setSelectedPosition; -1 means no row is selected, so every row binds with
     * setSelected(false).
     */
    private int selectedPosition = -1;

    /**
     * Constructor
     *
     * @param context       The current context.
     * @param textViewResId The resource ID for a layout file containing a TextView
     *                      to use when instantiating views.
     * @param resourceId    The ID of the TextView within the layout, or 0 if the
     *                      layout itself is the TextView.
     */
    public TextArrayAdapter(Context context, int textViewResId, int resourceId) {
        init(context, textViewResId, resourceId, new ArrayList<T>());
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Records that the data changed after observers are told. Nothing in this class reads the
        // flag.
        dirty = true;
    }

    // Initialization code used by the constructor
    private void init(Context context, int resource, int textViewResourceId,
                      List<T> objects) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Normal and drop-down rows inflate the same layout.
        dropDownResource = resource;
        this.resource = resource;
        this.items = objects;
        fieldId = textViewResourceId;
    }

    /**
     * Replaces the items shown and redraws the list.
     */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Marks the row at position as selected (-1 for none) and redraws the list.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Returns the number of entries in the array.
     *
     * @return The number of entries in the array.
     */
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the item at the specified position in the array.
     *
     * @param position The position of the item in the array.
     * @return The item located at the specified position.
     */
    public T getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled. The selected state is set on every bind, so reused views don't keep a
     * stale highlight.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, resource);
    }

    private View createViewFromResource(int position, View convertView,
                                        ViewGroup parent, int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        // If fieldId is 0 the inflated root must be a TextView. Otherwise the cast fails and is
        // rethrown as IllegalStateException.
        try {
            // If no custom field is assigned, assume the whole resource is
            // a TextView
            if (fieldId == 0) {
                text = (TextView) view;
                // Otherwise, find the TextView field within the layout
            } else {
                text = (TextView) view.findViewById(fieldId);

            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter",
                    "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        T item = getItem(position);
        // CharSequence items keep their spans. Other items use toString(), so a null item throws.
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(item.toString());
        }
        if (selectedPosition == position) {
            text.setSelected(true);
        } else {
            text.setSelected(false);
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent,
                dropDownResource);
    }
}
