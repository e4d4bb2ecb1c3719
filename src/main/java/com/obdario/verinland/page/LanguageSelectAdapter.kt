/*
 * Binds a list of LanguageBean items to rows that show a formatted language name and a circular
 * flag image. Each view holder takes the adapter's itemClickListener when it is created. Each bind
 * gives its row root a listener that puts the bound bean in the clicked view's tag and then
 * forwards the click with the holder's current adapter position.
 */
package com.obdario.verinland.page

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.obdario.common.model.LanguageBean
import com.obdario.common.mvp.AdapterListeners
import com.obdario.verinland.R
import jp.wasabeef.glide.transformations.CropCircleTransformation

class LanguageSelectAdapter(context: Context, data: List<LanguageBean>) : AdapterListeners<LanguageBean>(context, data) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = createLanguageViewHolder(parent, viewType)

    fun createLanguageViewHolder(parent: ViewGroup, viewType: Int) = LanguageViewHolder(parent, itemClickListener, R.layout.item_language_select)

    /**
     * A null item list is reported as zero rows.
     */
    override fun getItemCount() = items?.size ?: 0

    class LanguageViewHolder(parent: ViewGroup, val listener: AdapterListeners.ItemClickListener?, resLayout: Int) : AdapterListeners.BaseItemHolder<LanguageBean>(parent, resLayout) {
        private val languageRoot = itemView.findViewById<RelativeLayout>(R.id.languageSelectRoot)
        private val nameText = itemView.findViewById<TextView>(R.id.tv_lang_name)
        private val flagImage = itemView.findViewById<ImageView>(R.id.iv_lang_head)

        override fun bind(bean: LanguageBean?, position: Int) {
            // A null bean leaves the row showing whatever it was last bound to.
            bean?.let {
                val nameFormat = context.getString(R.string.language_format)
                // The format string takes the language first and the key second.
                nameText.text = String.format(nameFormat, it.language, it.key)
                // The same default icon stands in while loading and on failure, and the image is
                // cropped to a circle.
                Glide.with(context).load(it.img).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(CropCircleTransformation(context))
                    .placeholder(R.drawable.ic_country_default)
                    .error(R.drawable.ic_country_default)
                    .bitmapTransform(CropCircleTransformation(context))
                    .into(flagImage)
                languageRoot.setOnClickListener(LanguageItemClickListener(bean, this))
            }
        }

        /**
         * Holds the holder rather than a position so the position is read when the click happens.
         */
        class LanguageItemClickListener(private val bean: LanguageBean, private val holder: LanguageViewHolder) : View.OnClickListener {
            override fun onClick(view: View) {
                // The bean is placed in the view's tag first, so the item listener can read it
                // from the view it receives.
                view.tag = bean
                holder.listener?.onItemClick(view, holder.adapterPosition)
            }
        }
    }

}
