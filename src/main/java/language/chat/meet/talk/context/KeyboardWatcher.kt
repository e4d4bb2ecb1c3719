/*
 * Infers whether the soft keyboard is showing from layout changes of an activity's root view, and
 * tells registered callbacks when it appears or disappears. Constructing the watcher registers it
 * on the view tree observer at once. Each global layout compares the visible window frame with the
 * root height, and callbacks fire only when the shown flag changes.
 */
package language.chat.meet.talk.context

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

class KeyboardWatcher : ViewTreeObserver.OnGlobalLayoutListener {

    private var rootView: View? = null
    private var keyboardShown: Boolean = false
    private var keyboardHeight = 0
    private val listeners = ArrayList<KeyboardCallback>()

    constructor(activityRootView: View) : this(activityRootView, false)

    /**
     * isKeyboardShown seeds the state, so a watcher created while the keyboard is up reports only
     * its hiding.
     */
    constructor(activityRootView: View, isKeyboardShown: Boolean) {
        rootView = activityRootView
        keyboardShown = isKeyboardShown
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        val rect = Rect()
        rootView!!.getWindowVisibleDisplayFrame(rect)

        val screenHeight = rootView!!.getRootView().height
        //计算keyboard的高度
        val keyboardHeight = screenHeight - (rect.bottom - rect.top)
        val status = keyboardHeight > screenHeight / 3
        if (!keyboardShown && status) {
            keyboardShown = true
            notifyKeyboardShown(keyboardHeight)
        } else if (keyboardShown && keyboardHeight < screenHeight / 3) {
            keyboardShown = false
            notifyKeyboardHidden()
        }

    }

    /**
     * Callbacks run in the order they were added, and adding the same one twice notifies it twice.
     */
    fun addListener(listener: KeyboardCallback) {
        listeners.add(listener)
    }


    private fun notifyKeyboardShown(keyboardHeight: Int) {
        this.keyboardHeight = keyboardHeight
        for (listener in listeners) {
            listener?.onKeyboardShown(keyboardHeight)
        }
    }

    private fun notifyKeyboardHidden() {
        for (listener in listeners) {
            listener?.onKeyboardHidden()
        }
    }

    interface KeyboardCallback {
        fun onKeyboardShown(keyboardHeight: Int)

        fun onKeyboardHidden()
    }
}
