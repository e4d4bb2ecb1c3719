package language.chat.meet.talk.widget.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A RecyclerView holder that caches child views by id, so repeated lookups in onBind avoid walking
 * the view tree again. The setters return this and can be chained.
 */
public class ItemHolder extends RecyclerView.ViewHolder {
	
	private SparseArray<View> views;
	private View rootView;
	private Context context;
	
	public ItemHolder(Context context, View itemView) {
		super(itemView);
		this.context = context;
		rootView = itemView;
		views = new SparseArray<>();
	}
	
	/**
	 * Inflates with attachToRoot false, because RecyclerView attaches item views itself.
	 */
	public static ItemHolder create(Context context, ViewGroup parent, int layoutId) {
		View view = LayoutInflater.from(context)
			.inflate(layoutId, parent, false);
		return new ItemHolder(context, view);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = rootView.findViewById(viewId);
			views.put(viewId, view);
		}
		return (T) view;
	}

	public ItemHolder setText(int id, String text) {
		TextView tv = findView(id);
		tv.setText(text);
		return this;
	}

	public ItemHolder setVisible(int id, boolean visible) {
		View view = findView(id);
		// false gives GONE rather than INVISIBLE, so the view also stops taking up layout space.
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}

	public ItemHolder setOnClickListener(int id, View.OnClickListener listener) {
		View view = findView(id);
		view.setOnClickListener(listener);
		return this;
	}

}
