package language.chat.meet.talk.widget.pinnedheaderlistview;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter for a sectioned list in which every section starts with a header row
 * followed by its items. Subclasses provide the sections, their items and views.
 */
public abstract class PinnedHeaderSectionAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedSectionHeaderProvider {
	
	/**
	 * Returned for every section header by getSectionHeaderViewType unless a subclass overrides
	 * it.
	 */
	private static int headerViewType;

    /**
     * Returns the number of view types used for the section items.
     *
     * @return the number of view types for the section items.
     */
    public int getItemViewTypeCount() {
        return 1;
    }

    private static int itemViewType;

    /**
     * Returns the view type for the specified item.
     *
     * @param sectionIndex the index of the selected section.
     * @param itemIndex    the index of the item in the section.
     * @return The view type for the specified item.
     */
    public int getDefaultItemViewType ( int sectionIndex , int itemIndex) {
        // The same value for every item unless a subclass overrides this method.
        return itemViewType;
    }

    /**
     * Returns a view to use to display the specified item in the specified section. The views created from
     * previous calls of this method, may be passed to currentItemView to be reused.
     *
     * @param sectionIndex    The index of the section.
     * @param itemIndex       The index of the item inside the section.
     * @param currentItemView Optional view that may be reused.
     * @param parent          The parent the item's view will be a part of.
     * @return The initialized view for the item in the specified section.
     */
    public abstract View getItemView(int sectionIndex, int itemIndex, View currentItemView, ViewGroup parent);

    /**
     * Returns the item for the given section and position in the section.
     *
     * @param sectionIndex The index of the section.
     * @param itemIndex    The index of the item inside the section.
     * @return The item that is inside the given position in the given section.
     */
    public abstract Object getSectionItem(int sectionIndex, int itemIndex);

    /**
     * Returns the item id for the given section and position in the section.
     *
     * @param sectionIndex The index of the section.
     * @param itemIndex    The index of the item inside the section.
     * @return The id of the item.
     */
    public abstract long getSectionItemId(int sectionIndex, int itemIndex);

    /**
     * Cache of the section index for each adapter position.
     */
    private SparseArray<Integer> sectionForPosition = new SparseArray<Integer>();

    /**
     * The section for the specified position.
     *
     * @param position The position in the adapter view.
     * @return The section of the specified position.
     * @see #getPositionInSection(int)
     */
    @Override
    public final int getSectionForPosition ( int position ) {

        // Positions are cached until notifyDataSetChanged or notifyDataSetInvalidated clears the
        // caches.
        Integer cached = sectionForPosition.get(position);
        if (cached != null) return cached;

        // Each section takes its item count plus one header row. With sections of 2 and 3 items,
        // positions 0-2 belong to section 0 and 3-6 to section 1.
        int offset = 0;

        for (int i = 0; i < getCachedSectionCount(); ++i) {

            int newOffset = offset + getCachedSectionItemCount(i) + 1;

            if (position >= offset && position < newOffset) {

                sectionForPosition.put(position, i);
                return i;
            }
            offset = newOffset;
        }
        // Positions past the last section map to section 0 and are not cached.
        return 0;
    }

    /**
     * Cache of the index inside its section for each adapter position.
     */
    private SparseArray<Integer> positionInSection = new SparseArray<Integer>();

    /**
     * The position in the section of the specified item. The position may be newly calculated or retrieved
     * by a cache array. The section and position is used to get the data bound to this position. To understand
     * how the items are found please understand that each section holds his items after the header (which is in
     * this case the <b>first</b> item.
     *
     * @param position The position of the item.
     * @return The position in the sections of the item.
     */
    public int getPositionInSection ( int position ) {

        Integer cached = positionInSection.get(position);
        if (cached != null) return cached;

        int offset = 0;

        for (int i = 0; i < getCachedSectionCount(); ++i) {

            int newOffset = offset + getCachedSectionItemCount(i) + 1;

            if (position >= offset && position < newOffset) {

                // The header sits at the section's offset, so a header position yields -1. With
                // sections of 2 and 3 items, position 5 gives 5 - 3 - 1 = 1, and header position 3
                // gives -1.
                int res = position - offset - 1;
                positionInSection.put(position, res);

                return res;
            }
            offset = newOffset;
        }
        // Positions past the last section give 0 and are not cached.
        return 0;
    }

    private SparseArray<Integer> sectionItemCountCache = new SparseArray<Integer>();

    private int getCachedSectionItemCount (  int sectionIndex ) {
        // Subclass counts are read once per section until the next notify call.
        Integer cached = sectionItemCountCache.get(sectionIndex);
        if (cached != null) return cached;
        int count = getSectionItemCount(sectionIndex);
        sectionItemCountCache.put(sectionIndex, count);
        return count;
    }

    /**
     * -1 means not yet computed; 0 is a valid total for an empty adapter.
     */
    private int cachedCount = -1;

    @SuppressLint("UseSparseArrays")
	public PinnedHeaderSectionAdapter () {
    	
    }
    
    @Override
    public void notifyDataSetChanged() {
    	// The caches are cleared before super notifies observers, so any getCount or getView they
    	// trigger recomputes from the new data.
    	sectionForPosition.clear();
        positionInSection.clear();

        sectionItemCountCache.clear();
        cachedCount = -1;
        cachedSectionCount = -1;
        super.notifyDataSetChanged();
    }
 
    @Override
    public void notifyDataSetInvalidated() {
    	sectionForPosition.clear();
        positionInSection.clear();

        sectionItemCountCache.clear();
        cachedCount = -1;
        cachedSectionCount = -1;
        super.notifyDataSetInvalidated();
    }
    
    @Override
    public final int getCount () {
        // Total rows are the item counts plus one header per section. Sections of 2 and 3 items
        // give 7.
        if (cachedCount >= 0) return cachedCount;

        int res = 0;

        for (int i = 0; i < getCachedSectionCount(); ++i) {
            res += getCachedSectionItemCount(i) + 1;
        }
        return cachedCount = res;
    }

    private int cachedSectionCount = -1;

    private int getCachedSectionCount () {

        // -1 means not yet computed, so a count of 0 sections is cached as well.
        if (cachedSectionCount >= 0) return cachedSectionCount;

        return cachedSectionCount = getSectionCount();
    }

    /**
     * Returns the total number of sections in this adapter.
     *
     * @return the total number of sections.
     */
    public abstract int getSectionCount ();


    /**
     * Returns the number of items belonging to the given section.
     *
     * @param section The index of the selected section.
     * @return The number of items in the given section.
     */
    public abstract int getSectionItemCount ( int section );

    /**
     * Returns a view to use to display the header of the given section. The views created from previous
     * calls of this method, may be passed to currentSectionView to be reused.
     *
     * @param sectionIndex       The index of the section.
     * @param currentSectionView Optional view that may be reused.
     * @param parent             The parent the section's view will be a part of.
     * @return The initialized view for the specified section.
     */
    @Override
    public abstract View getSectionHeaderView ( int sectionIndex, View currentSectionView, ViewGroup parent);

    /**
     * Returns the number of view types used for the section headers.
     *
     * @return the number of view types for the section headers.
     */
    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    /**
     * Returns the view type for the specified section.
     *
     * @param sectionIndex the index of the selected section.
     * @return The view type for the specified section.
     */
    @Override
    public int getSectionHeaderViewType ( int sectionIndex) {
        return headerViewType;
    }

    // ------------------------------------------------------
    // OVERRIDDEN INTERNAL BASE ADAPTER THINGIES

    @Override
    public final Object getItem ( int position) {
        // On a header position the item index passed down is -1.
        return getSectionItem(getSectionForPosition(position), getPositionInSection(position));
    }

    @Override
    public final long getItemId ( int position) {
        return getSectionItemId(getSectionForPosition(position), getPositionInSection(position));
    }

    @Override
    public final int getViewTypeCount() {
        // Header and item types share one range: item types are expected from 0, and header types
        // are shifted up by the item type count.
        return getSectionHeaderViewTypeCount() + getItemViewTypeCount();
    }

    @Override
    public final int getItemViewType ( int position) {
        if (isSectionHeader(position)) {
            // With both counts at 1, items use type 0 and headers use type 1.
            return getItemViewTypeCount() + getSectionHeaderViewType(getSectionForPosition(position));
        } else {
            return getDefaultItemViewType(getSectionForPosition(position), getPositionInSection(position));
        }
    }

    @Override
    public final boolean isSectionHeader ( int position ) {
        // This check is not cached and walks the sections each time; positions past the end are
        // not headers.
        int offset = 0;
        for (int i = 0; i < getCachedSectionCount(); ++i) {
            if (position == offset) {
                return true;
            } else if (position < offset) {
                return false;
            }
            offset += getCachedSectionItemCount(i) + 1;
        }
        return false;
    }

    @Override
    public final View getView ( int position, View convertView, ViewGroup parent) {
        if (isSectionHeader(position)) {
            // ListView recycles views by type, so convertView here comes from a view of the same
            // header type.
            return getSectionHeaderView(getSectionForPosition(position), convertView, parent);
        } else {
            return getItemView(getSectionForPosition(position), getPositionInSection(position), convertView, parent);
        }
    }
}
