/*
 * Tells single from double clicks by time: a click less than 300 ms after the previous one calls
 * onDoubleClick, and any other calls onSingleClick, so the first click of a double still fires
 * onSingleClick. A null view throws.
 */
package language.chat.meet.talk.ui.base

import android.view.View

/**
 * 区分单击与双击的点击监听
 */
abstract class DebouncedClickListener : View.OnClickListener {

    private var lastClickTime: Long = 0 //上次点击的时间
    private val debounceInterval: Long = 300 //双击的时间间隔为300毫秒

    override fun onClick(v: View?) {
        val currentTimeMillis = System.currentTimeMillis()
        if (currentTimeMillis - lastClickTime < debounceInterval) {
            onDoubleClick(v!!)
            lastClickTime = 0
        } else {
            onSingleClick(v!!)
        }
        lastClickTime = currentTimeMillis
    }

    /**
     * 双击事件
     */
    abstract fun onDoubleClick(v: View)

    /**
     * 单击事件
     */
    abstract fun onSingleClick(v: View)

}
