/*
 * Sections follow the order of the keys list, and each section's rows come from looking up its key
 * in the groups map, so setData must be given a map and a key list that match. setData swaps both
 * in and then triggers a full redraw. Item views are inflated once and reused afterwards; each
 * bind refreshes the text, icon, selected state and listener. A header is the section layout's
 * root, showing the key as its text.
 */
package language.chat.meet.talk.ui.login.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.obdario.common.model.LanguageBean
import language.chat.meet.talk.R
import language.chat.meet.talk.widget.pinnedheaderlistview.PinnedHeaderSectionAdapter

/**
 * Languages in groups, each under a pinned header. A row is the view R.id.rl_lang carrying its
 * LanguageBean as tag; taps go to the listener.
 */
class LanguageListAdapter(private val context: Context, private val listener: View.OnClickListener) :
    PinnedHeaderSectionAdapter() {

    private var groups = HashMap<String, ArrayList<LanguageBean>>()
    private var keys = ArrayList<String>()

    private var showSelection = false

    /** With showSelection the rows of chosen languages are drawn selected. */
    fun setData(groups: HashMap<String, ArrayList<LanguageBean>>, keys: ArrayList<String>, showSelection: Boolean = false) {
        this.showSelection = showSelection
        this.groups = groups
        this.keys = keys
        notifyDataSetChanged()
    }

    override fun getSectionCount(): Int = keys.size

    /**
     * A key with no entry in the map gives an empty section rather than an exception.
     */
    override fun getSectionItemCount(section: Int): Int = groups[keys[section]]?.size ?: 0

    /** Null for a header position (itemIndex -1). */
    override fun getSectionItem(sectionIndex: Int, itemIndex: Int): LanguageBean? =
        groups[keys[sectionIndex]]?.getOrNull(itemIndex)

    /**
     * Ids come from the bean's id; when getSectionItem finds no bean, as for a header's itemIndex
     * of -1, the id is -1.
     */
    override fun getSectionItemId(sectionIndex: Int, itemIndex: Int): Long =
        getSectionItem(sectionIndex, itemIndex)?.id?.toLong() ?: -1L

    override fun getItemView(sectionIndex: Int, itemIndex: Int, currentItemView: View?, parent: ViewGroup?): View {
        val view = currentItemView
            ?: LayoutInflater.from(context).inflate(R.layout.item_language_list, parent, false)
        // The list calls this only for item positions within getSectionItemCount, so the bean is
        // expected here; an index outside the group throws at the !!.
        val language = getSectionItem(sectionIndex, itemIndex)!!
        view.tag = language
        // The selected state is set on every bind, so a reused view never keeps the state of the
        // row it showed before; with showSelection false no row is drawn selected.
        view.isSelected = showSelection && language.isSelected
        view.setOnClickListener(listener)
        view.findViewById<TextView>(R.id.tvLanguageName).text = language.language
        Glide.with(context).load(language.img).placeholder(R.drawable.ic_country_default)
            .into(view.findViewById<ImageView>(R.id.ivLanguageIcon))
        return view
    }

    override fun getSectionHeaderView(sectionIndex: Int, currentSectionView: View?, parent: ViewGroup?): View {
        // The section layout's root must be a TextView, because it is cast below and given the key
        // as its text.
        val view = currentSectionView
            ?: LayoutInflater.from(context).inflate(R.layout.item_language_section, parent, false)
        (view as TextView).text = keys[sectionIndex]
        return view
    }
}
