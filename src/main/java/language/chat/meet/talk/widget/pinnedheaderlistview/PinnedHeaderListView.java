/*
 * The pinned header is a separate view owned by the list, not one of its rows; it is drawn over
 * the rows after they are drawn. On each scroll callback the list asks a
 * PinnedSectionHeaderProvider adapter for the section of the first visible row and builds that
 * section's header. The header is measured to the list's width and laid out at the top. The list
 * then looks for the next visible header row to set how far the pinned one is pushed up. With
 * another kind of adapter, or no visible rows, nothing is pinned.
 */
package language.chat.meet.talk.widget.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A sectioned list that keeps the header of the first visible section drawn at its top; the next
 * section's header pushes it up as it scrolls in.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * What the adapter tells the list about its sections.
     */
    public interface PinnedSectionHeaderProvider {
        int getSectionForPosition(int position);

        boolean isSectionHeader(int position);

        View getSectionHeaderView(int section, View convertView, ViewGroup parent);

        int getSectionHeaderViewType(int section);
    }

    private View header;
    private int headerType = -1;
    private float headerOffset;

    public PinnedHeaderListView(Context context) {
        this(context, null);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The list is its own scroll listener. Because a ListView keeps a single scroll listener,
        // setting another one from outside would stop the header from updating.
        setOnScrollListener(this);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ListAdapter adapter = getAdapter();
        if (!(adapter instanceof PinnedSectionHeaderProvider) || visibleItemCount == 0) {
            header = null;
            return;
        }
        PinnedSectionHeaderProvider provider = (PinnedSectionHeaderProvider) adapter;
        int section = provider.getSectionForPosition(firstVisibleItem);
        int type = provider.getSectionHeaderViewType(section);
        // The previous header view is handed back for reuse, like a convertView, only when the new
        // section's header type matches the last one.
        header = provider.getSectionHeaderView(section, type == headerType ? header : null, this);
        headerType = type;
        header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        headerOffset = 0;
        for (int i = 1; i < visibleItemCount; i++) {
            if (provider.isSectionHeader(firstVisibleItem + i)) {
                float top = getChildAt(i).getTop();
                if (top < header.getMeasuredHeight()) {
                    // Example: the header is 40 px tall and the next header row's top is at 25,
                    // giving an offset of -15. The pinned header is drawn 15 px higher and ends
                    // exactly where the next one begins.
                    headerOffset = top - header.getMeasuredHeight();
                }
                break;
            }
        }
        invalidate();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (header != null) {
            canvas.save();
            canvas.translate(0, headerOffset);
            header.draw(canvas);
            canvas.restore();
        }
    }
}
