/*
 * Binds a list of PersonBean friends to recycled rows, with one FriendViewHolder per row. Each
 * bind fills the name, online state, age, gender icon and a line with the native and target
 * languages. It then loads the native flag and the circular avatar with Glide. Finally it shows or
 * hides the delete marker using showDelete and marks it from isToDelete. Row clicks go, with the
 * adapter position, to the click listener the adapter holds when each holder is created.
 */
package language.chat.meet.talk.ui.my.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.obdario.common.mvp.AdapterListeners
import com.obdario.common.model.PersonBean
import com.obdario.common.ui.Logger
import jp.wasabeef.glide.transformations.CropCircleTransformation
import language.chat.meet.talk.R

class FriendListAdapter(context: Context, isShow: Boolean,  friends: MutableList<PersonBean>):
        AdapterListeners<PersonBean>(context, friends) {

    /**
     * This is read on every bind, so changing it affects rows as they are next bound, not rows
     * already bound.
     */
    var showDelete = isShow

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder<PersonBean> {
        return FriendViewHolder(parent, itemClickListener, R.layout.item_my_friend)
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return items?.size?: 0
    }

    inner class FriendViewHolder(parent: ViewGroup, val clickListener: ItemClickListener?, id: Int)
        : BaseItemHolder<PersonBean>(parent, id) {
        private val itemLayout: LinearLayout
        private val headImage: ImageView
        private val nativeFlag: ImageView
        private val nameText: TextView
        private val stateText: TextView
        private val genderIcon: ImageView
        private val ageText: TextView
        private val languageText: TextView
        private val deleteCheck: ImageView

        init {
            itemLayout = itemView.findViewById(R.id.rl_friend_layout)
            headImage = itemView.findViewById(R.id.iv_friend_head)
            nativeFlag = itemView.findViewById(R.id.iv_native_language)
            nameText = itemView.findViewById(R.id.tv_friend_name)
            stateText = itemView.findViewById(R.id.tv_friend_state)
            genderIcon = itemView.findViewById(R.id.iv_friend_gender)
            ageText = itemView.findViewById(R.id.tv_friend_age)
            languageText = itemView.findViewById(R.id.tv_friend_lg)
            deleteCheck = itemView.findViewById(R.id.tv_friend_operate)

            itemLayout.setOnClickListener {
                // adapterPosition is read at click time, so it gives the row's current place in
                // the list rather than its place at creation.
                clickListener?.onItemClick(it, adapterPosition)
            }
        }

        override fun bind(personBean: PersonBean?, position: Int) {
            nameText.text = personBean?.name
            // Keeps the bean on the clicked view, so onItemClick, which receives this layout, can
            // reach the row's data.
            itemLayout.tag = personBean
            // Only 0 and 1 set the text. Any other value, or a null bean, leaves whatever the
            // recycled row showed before.
            when(personBean?.online) {
               0 -> stateText.text = context.getString(R.string.offline)
                1 -> stateText.text = context.getString(R.string.online)
            }

            // A null bean or a null age becomes an empty string, which hides the age text.
            val age: String = personBean?.age ?: ""
            if (TextUtils.isEmpty(age)) {
                ageText.visibility = View.GONE
            } else {
                ageText.text = age
                ageText.visibility = View.VISIBLE
            }
            if (TextUtils.isEmpty(personBean?.sex)) {
                genderIcon.visibility = View.GONE
            } else {
                genderIcon.visibility = View.VISIBLE
                // "1" shows the male icon and "2" the female icon. Any other non-empty code hides
                // the icon.
                when (personBean?.sex) {
                    "1" -> {
                        genderIcon.setImageResource(R.mipmap.ic_male)
                    }
                    "2" -> {
                        genderIcon.setImageResource(R.mipmap.ic_female)
                    }
                    else -> genderIcon.visibility = View.GONE
                }
            }

            if (null != personBean) {
                val targetList = personBean.getTargetList()
                // The format string is chosen by the number of targets. For example, two targets
                // use native_target_1 with the native name and both targets. Counts outside 1 to 3
                // leave the text as it was.
                when (targetList.size) {
                    1 -> {
                        languageText.text = String.format(context.getString(R.string.native_target_0),
                                personBean.nativeStr, targetList[0])
                    }
                    2 -> languageText.text = String.format(context.getString(R.string.native_target_1),
                            personBean.nativeStr, targetList[0], targetList[1])
                    3 -> languageText.text = String.format(context.getString(R.string.native_target_2),
                            personBean.nativeStr, targetList[0], targetList[1], targetList[2])
                    else -> { }
                }
            }

            // The head image's tags remember the loaded URLs so images are only reloaded when they change
            val nativeTag = headImage.getTag(R.id.iv_native_language)
            // The image reloads when no URL is stored yet or the stored one differs. A row
            // recycled from URL a to URL b sees "a" != "b", loads b and stores it. Binding the
            // same URL again skips Glide. The flag's URL is stored on headImage under the flag's
            // id key, not on nativeFlag.
            if (nativeTag == null || (nativeTag is String && (nativeTag != personBean?.img))) {
                Glide.with(context.applicationContext)
                        .load(personBean?.img)
                        .bitmapTransform(CropCircleTransformation(context))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.drawable.ic_country_default)
                        .crossFade()
                        .bitmapTransform(CropCircleTransformation(context))
                        .into(nativeFlag)
                headImage.setTag(R.id.iv_native_language, personBean?.img)
            }
            val headTag = headImage.getTag(R.id.iv_friend_head)
            // This uses the same check as the flag but is keyed by the avatar's id, so the two
            // URLs are tracked separately on one view.
            if (headTag == null || (headTag is String && (headTag != personBean?.pic))) {
                Logger.log("load friend header.")
                Glide.with(context.applicationContext)
                        .load(personBean?.pic)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .bitmapTransform(CropCircleTransformation(context))
                        .placeholder(R.drawable.user_head_holder)
                        .error(R.mipmap.user_head_holder)
                        .crossFade()
                        .bitmapTransform(CropCircleTransformation(context))
                        .into(headImage)
                headImage.setTag(R.id.iv_friend_head, personBean?.pic)
            }
            if (showDelete) {
                deleteCheck.visibility = View.VISIBLE
            } else {
                deleteCheck.visibility = View.GONE
            }
            // The check shows as selected only when isToDelete is true. A null bean or a null flag
            // counts as not selected.
            deleteCheck.setSelected(personBean?.isToDelete?: false)
        }
    }
}
