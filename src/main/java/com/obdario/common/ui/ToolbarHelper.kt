/*
 * Wraps a toolbar layout with a left icon, a title view and a right slot that holds either a text
 * or an icon. Setters return the helper for chaining. Clicks on the left view go to onLeftClick,
 * while either right view goes to onRightClick of the listener set by setListener.
 */
package com.obdario.common.ui

import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obdario.common.R

 class ToolbarHelper(toolbar: Toolbar?): View.OnClickListener {
    interface ToolbarListener {
        fun onLeftClick()
        fun onRightClick()
    }
   /**
    * View.findViewById also matches the view itself, so the argument may be the toolbar or a
    * parent holding R.id.toolbar. A null argument or no match throws NullPointerException.
    */
   private val toolbar: Toolbar = toolbar?.findViewById(R.id.toolbar) ?: throw NullPointerException("Toolbar becant null")
    private var listener: ToolbarListener? = null
    private val container: ViewGroup  = this.toolbar.getParent() as ViewGroup
    /**
     * Each of these ids must be in the toolbar layout, since a missing view fails the non-null
     * property at construction.
     */
    private val leftIcon: ImageView = this.toolbar.findViewById<ImageView>(R.id.toolbar_left)
    private val rightText: TextView = this.toolbar.findViewById<TextView>(R.id.toolbar_right_tv)
    private val rightIcon: ImageView = this.toolbar.findViewById<ImageView>(R.id.toolbar_right_iv)
    private val titleView: TextView = this.toolbar.findViewById<TextView>(R.id.toolbar_tittle)

    init {
        // 标题之类的设为 Empty
        this.toolbar.setTitle("")

        this.leftIcon.setOnClickListener(this)
        this.rightText.setOnClickListener(this)
        this.rightIcon.setOnClickListener(this)
    }

    fun setTitle(title: String?): ToolbarHelper {
        // Cleared again so only titleView shows the title; a null title shows empty.
        this.toolbar.setTitle("")
        this.titleView.setText(title ?: "")
        return this
    }

    fun setTitleColor(color: Int): ToolbarHelper {
        this.titleView.setTextColor(color)
        return this
    }

    fun setRightText(text: String?): ToolbarHelper {
        // The right text and right icon are exclusive: showing one hides the other.
        this.rightIcon.setVisibility(View.GONE)
        this.rightText.setVisibility(View.VISIBLE)
        this.rightText.setText(text ?: "")
        return this
    }

    fun setRightIcon(iconRes: Int): ToolbarHelper {
        this.rightIcon.setVisibility(View.VISIBLE)
        this.rightText.setVisibility(View.GONE)
        this.rightIcon.setImageResource(iconRes)
        return this
    }

    fun hideRightViews(): ToolbarHelper {
        this.rightIcon.setVisibility(View.GONE)
        this.rightText.setVisibility(View.GONE)
        return this
    }

    override fun onClick(v: View) {
        // Clicks before setListener are ignored.
        val listeners = this.listener
        if (listeners != null) {
            val id: Int = v.getId()
            if (id == R.id.toolbar_left) {
                listeners.onLeftClick()
            } else if (id == R.id.toolbar_right_tv) {
                listeners.onRightClick()
            } else if (id == R.id.toolbar_right_iv) {
                listeners.onRightClick()
            }
        }
    }

    fun setListener(toolbarlistener: ToolbarListener): ToolbarHelper {
        this.listener = toolbarlistener
        return this
    }
    fun reset() {

    }
}
