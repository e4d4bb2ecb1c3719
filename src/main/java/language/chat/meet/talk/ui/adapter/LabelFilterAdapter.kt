/*
 * Feeds Label items to a FlowLayout as TextView tags showing each label's tag text, with selection
 * read from the label's isChecked flag, so a null label shows nothing and counts as unselected.
 */
package language.chat.meet.talk.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.obdario.common.model.Label
import language.chat.meet.talk.R
import language.chat.meet.talk.widget.flowlayout.FlowLayout
import language.chat.meet.talk.widget.flowlayout.TagAdapter

class LabelFilterAdapter(private val context: Context, labels: ArrayList<Label>) : TagAdapter<Label>(labels) {
    // 重写方法，获取视图对象
    override fun getView(parent: FlowLayout?, position: Int, label: Label?): View {
        // 创建视图对象
        val textView = LayoutInflater.from(context).inflate(R.layout.item_filter_label, parent, false) as TextView
        // 设置文本内容，如果标签为空则显示空字符串
        textView.text = label?.tag ?: ""
        // Returns the inflated view itself, so the root of item_filter_label must be a TextView or
        // the cast above throws.
        return textView
    }

    // 重写方法，判断指定位置的标签是否已选中
    override fun isSelected(position: Int, label: Label?): Boolean {
        // 判断标签是否存在，并且返回选中状态
        return label?.isChecked ?: false
    }
}
