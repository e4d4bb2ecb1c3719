/*
 * Renders LanguageRule items as flow-layout tags, each inflated from item_language_filter with a
 * circular language icon loaded through Glide and the language name. Both the name view's selected
 * state and isSelected come from isChoosed(), so the rule objects hold the selection and a null
 * rule counts as unselected.
 */
package language.chat.meet.talk.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import jp.wasabeef.glide.transformations.CropCircleTransformation
import language.chat.meet.talk.R
import language.chat.meet.talk.mvp.model.bean.LanguageRule
import language.chat.meet.talk.widget.flowlayout.FlowLayout
import language.chat.meet.talk.widget.flowlayout.TagAdapter

class LanguageFilterAdapter(private val context: Context, languages: ArrayList<LanguageRule>) :
    TagAdapter<LanguageRule>(languages) {

    // 获取每个 LanguageRule 对应的 Tag 视图
    override fun getView(parent: FlowLayout?, position: Int, languageRule: LanguageRule?): View {
        // 从布局文件中加载 Tag 布局
        val tagLayout = LayoutInflater.from(context).inflate(R.layout.item_language_filter, parent, false) as LinearLayout
        // 获取 Tag 中的子视图
        val itemFilterLayout = tagLayout.findViewById<LinearLayout>(R.id.item_filter_layout)
        // The icon is cached on disk in source and transformed form, cropped to a circle, and
        // replaced by ic_head_default if loading fails.
        val ivFilterHead = tagLayout.findViewById<ImageView>(R.id.iv_filter_head)
        val tvFilterName = tagLayout.findViewById<TextView>(R.id.tv_filter_name)

        // 设置语言图标
        Glide.with(context).load(languageRule?.img ?: "")
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .bitmapTransform(CropCircleTransformation(context))
            .error(R.mipmap.ic_head_default)
            .bitmapTransform(CropCircleTransformation(context))
            .into(ivFilterHead)
        // 设置语言名称
        tvFilterName.text = languageRule?.language ?: ""
        // 设置选中状态
        tvFilterName.isSelected = languageRule?.isChoosed() ?: false
        // The whole inflated LinearLayout is returned, not just the name view, so the icon stays
        // part of the tag.
        return tagLayout
    }

    // 判断该 LanguageRule 对象是否被选中
    override fun isSelected(position: Int, languageRule: LanguageRule?): Boolean {
        return languageRule?.isChoosed() ?: false
    }
}
