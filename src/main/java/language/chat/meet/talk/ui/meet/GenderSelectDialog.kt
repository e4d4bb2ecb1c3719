/*
 * Shows a dialog for picking one of three genders and reports the choice through
 * OnGenderSelectListener. bindViews fills three parallel lists, layouts, images and genderValues,
 * where the same index stands for the same option. One shared click handler uses the tapped
 * layout's index to set the value and highlight its image. The confirm button passes
 * selectedGender to the listener.
 */
package language.chat.meet.talk.ui.meet

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import language.chat.meet.talk.R
import language.chat.meet.talk.constant.GenderValues

class GenderSelectDialog: DialogFragment(), View.OnClickListener {
    private var listener: OnGenderSelectListener?= null
    private val layouts = ArrayList<View>()
    private val images = ArrayList<View>()
    private val genderValues = ArrayList<Int>()
    /**
     * Starts as other, so confirming without tapping any option reports other.
     */
    private var selectedGender = GenderValues.GenderConstants.other

    override fun onStart() {
        super.onStart()
        isCancelable = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        // requestWindowFeature must run before the dialog gets its content, which is why it sits
        // here and not in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_meet_select_gander, container, true)
        view.findViewById<ImageView>(R.id.btnClose).setOnClickListener(this)
        view.findViewById<TextView>(R.id.genderSelectBtn).setOnClickListener(this)
        bindViews(view)
        return view
    }

    private fun bindViews(rootView: View) {
        layouts.add(rootView.findViewById<LinearLayout>(R.id.genderFemaleLayout))
        layouts.add(rootView.findViewById<LinearLayout>(R.id.genderMaleLayout))
        layouts.add(rootView.findViewById<LinearLayout>(R.id.genderOtherLayout))
        images.add(rootView.findViewById<ImageView>(R.id.genderFemaleImage))
        images.add(rootView.findViewById<ImageView>(R.id.genderMaleImage))
        images.add(rootView.findViewById<ImageView>(R.id.genderOtherImage))
        genderValues.add(GenderValues.GenderConstants.female)
        genderValues.add(GenderValues.GenderConstants.male)
        genderValues.add(GenderValues.GenderConstants.other)
        val listener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping genderMaleLayout gives index 1, so selectedGender becomes male and only
                // images[1] gets the selected background. A view that is not in layouts gives -1,
                // which clears every highlight and leaves selectedGender as it was.
                val clickedIndex = layouts.indexOf(v)
                for (index in 0 until images.size) {
                    if (clickedIndex == index) {
                        selectedGender = genderValues[clickedIndex]
                        images[index].setBackgroundResource(R.drawable.gender_select_bg)
                    } else {
                        images[index].setBackgroundResource(R.drawable.gender_normal_bg)
                    }
                }
            }
        }
        for (layout in layouts) {
            layout.setOnClickListener(listener)
        }
    }

    fun setListener(listener: OnGenderSelectListener) {
        this.listener = listener
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // No action here: closing falls through to the dismiss below without notifying the
            // listener.
            R.id.btnClose -> {
            }

            R.id.genderSelectBtn -> {
                if (null != listener) {
                    listener!!.onGenderSelected(selectedGender)
                }
            }
        }
        // This runs for every click routed here, so confirming also closes the dialog. The
        // state-loss variant avoids an exception when the fragment's state is already saved.
        this@GenderSelectDialog.dismissAllowingStateLoss()
    }

    interface OnGenderSelectListener {
        fun onGenderSelected(gender: Int)
    }
}
