/*
 * Lists PersonBean entries in a RecyclerView, each row showing name, online state, age, gender,
 * native and target languages, a country image, an avatar and colored labels. TalkViewHolder sends
 * clicks on the row, the hello button and the avatar area to one ItemClickListener, passing the
 * clicked view and position. A hello click writes the loading status into the bean before swapping
 * the button for a spinner, so rebinding a recycled row restores that state; with helloEnabled
 * off, both controls are hidden. Every row uses the item_talk layout.
 */
package language.chat.meet.talk.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.obdario.common.mvp.AdapterListeners
import com.obdario.common.mvp.AdapterListeners.BaseItemHolder
import com.obdario.common.mvp.AdapterListeners.ItemClickListener
import com.obdario.common.model.Label
import com.obdario.common.model.PersonBean
import jp.wasabeef.glide.transformations.CropCircleTransformation
import language.chat.meet.talk.R
import language.chat.meet.talk.context.LabelBackgrounds
import language.chat.meet.talk.widget.flowlayout.FlowLayout
import language.chat.meet.talk.widget.flowlayout.TagAdapter
import language.chat.meet.talk.widget.flowlayout.TagFlowLayout

class TalkAdapter(
    context: Context,
    private val helloEnabled: Boolean,
    talkBeans: MutableList<PersonBean>
) : AdapterListeners<PersonBean>(context, talkBeans) {
    class TalkViewHolder(
        parent: ViewGroup,
        private val hasHelloAction: Boolean,
        val clickListener: ItemClickListener?,
        itemLayout: Int
    ) :
        BaseItemHolder<PersonBean>(parent, itemLayout) {
        private val talkLayout: RelativeLayout = itemView.findViewById(R.id.rl_talk_layout)
        private val headLayout: RelativeLayout = itemView.findViewById(R.id.rl_head_layout)
        private val headImage: ImageView = itemView.findViewById(R.id.iv_talk_head)
        private val nativeLanguageImage: ImageView = itemView.findViewById(R.id.iv_native_language)
        private val nameText: TextView = itemView.findViewById(R.id.tv_stranger_name)
        private val stateText: TextView = itemView.findViewById(R.id.tv_stranger_state)
        private val genderImage: ImageView = itemView.findViewById(R.id.iv_stranger_gender)
        private val ageText: TextView = itemView.findViewById(R.id.tv_stranger_age)
        private val languageText: TextView = itemView.findViewById(R.id.tv_stranger_lg)
        private val labelLayout: TagFlowLayout = itemView.findViewById(R.id.rl_stranger_label)
        private val helloButton: ImageView = itemView.findViewById(R.id.iv_talk_hello)
        private val helloLoading: ProgressBar = itemView.findViewById(R.id.sayHiLoadingView)

        /**
         * Listeners are set once per holder, not per bind, and read adapterPosition at click time,
         * so they follow the row after inserts or removals; during a removal it can be
         * RecyclerView.NO_POSITION.
         */
        init {
            talkLayout.setOnClickListener {   // 子项布局点击事件监听
                clickListener?.onItemClick(it, adapterPosition)
            }

            helloButton.setOnClickListener {  // 打招呼事件
                // Relies on bind having stored a non-null bean in the button tag, which happens
                // only with hasHelloAction on; otherwise the cast throws.
                val personBean = it.tag as PersonBean
                // Nothing in this adapter writes the idle status back; the button returns only
                // when a bean holding the idle status is bound again.
                personBean.loadingStatus = getLoadingStatus() // 设置为加载中状态
                applyHelloStatus(getLoadingStatus()) // 更新打招呼状态
                clickListener?.onItemClick(it, adapterPosition)
            }

            headLayout.setOnClickListener {  // 头像点击事件
                clickListener?.onItemClick(it, adapterPosition)
            }


        }

        // 更新打招呼状态
        private fun applyHelloStatus(status: Int) {
            // Status values other than 0 and 1 leave both views as they were.
            when (status) {
                getIdleStatus() -> {
                    helloButton.visibility = View.VISIBLE
                    helloLoading.visibility = View.GONE
                }

                getLoadingStatus() -> {
                    helloButton.visibility = View.GONE
                    helloLoading.visibility = View.VISIBLE
                }
            }
        }

        override fun bind(bean: PersonBean?, position: Int) {
            // A null bean sets the name to null, which TextView shows as empty.
            nameText.text = bean?.name
            talkLayout.tag = bean

            // Values other than 0 and 1, and a null bean, leave the text unchanged.
            when (bean?.online) {
                0 -> {
                    stateText.text = context.getString(R.string.offline)
                }

                1 -> {
                    stateText.text = context.getString(R.string.online)
                }

                else -> {}
            }

            // Age is a string; null or empty hides the view.
            val age = bean?.age ?: ""
            if (!TextUtils.isEmpty(age)) {
                ageText.visibility = View.VISIBLE
                ageText.text = age
            } else {
                ageText.visibility = View.GONE
            }

            val sex = bean?.sex

            // Sex codes "1" and "2" pick the male and female icons; anything else, null included,
            // hides the icon.
            when (sex) {
                "1" -> {
                    genderImage.visibility = View.VISIBLE
                    genderImage.setImageResource(R.mipmap.ic_male)
                }

                "2" -> {
                    genderImage.visibility = View.VISIBLE
                    genderImage.setImageResource(R.mipmap.ic_female)
                }

                else -> {
                    genderImage.visibility = View.GONE
                }
            }

            bean?.let {
                // One to three targets pick a format string that takes the native language plus
                // that many targets; for example, two targets use native_target_1 with three
                // arguments, and no targets hide the view.
                val targetLanguages = it.getTargetList()
                val targetSize = targetLanguages.size
                if (targetSize > 0) {
                    languageText.visibility = View.VISIBLE
                    when (targetSize) {
                        1 -> languageText.text = String.format(
                            context.getString(R.string.native_target_0),
                            it.nativeStr,
                            targetLanguages[0]
                        )

                        2 -> languageText.text = String.format(
                            context.getString(R.string.native_target_1),
                            it.nativeStr,
                            targetLanguages[0],
                            targetLanguages[1]
                        )

                        3 -> languageText.text = String.format(
                            context.getString(R.string.native_target_2),
                            it.nativeStr,
                            targetLanguages[0],
                            targetLanguages[1],
                            targetLanguages[2]
                        )
                    }
                } else {
                    languageText.visibility = View.GONE
                }
            }

            // 设置国家旗帜
            Glide.with(context.applicationContext)
                .load(bean?.img)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .bitmapTransform(CropCircleTransformation(context))
                .placeholder(R.drawable.ic_country_default)
                .error(R.drawable.ic_country_default)
                .bitmapTransform(CropCircleTransformation(context))
                .into(nativeLanguageImage)

            // 设置头像
            Glide.with(context.applicationContext)
                .load(bean?.pic)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .bitmapTransform(CropCircleTransformation(context))
                .placeholder(R.mipmap.user_head_holder)
                .error(R.mipmap.user_head_holder)
                .bitmapTransform(CropCircleTransformation(context))
                .into(headImage)


            // 设置标签
            labelLayout.setAdapter(object : TagAdapter<Label>(bean?.getLabelList()) {
                // A fresh TagAdapter is built from the bean's label list on every bind; each label
                // is inflated into its own FrameLayout without being attached to labelLayout.
                override fun getView(parent: FlowLayout?, position: Int, label: Label?): View {
                    val tagLayout = LayoutInflater.from(context)
                        .inflate(R.layout.item_stranger_label, labelLayout, false) as FrameLayout
                    val labelText = tagLayout.findViewById<TextView>(R.id.tv_stranger_label)
                    // The label's color becomes a rounded background through LabelBackgrounds; a
                    // null label leaves the inflated view as it is.
                    label?.let {
                        labelText.background =
                            LabelBackgrounds.createRoundedBackground(context, it.color)
                        labelText.text = it.tag
                    }
                    return tagLayout
                }
            })

            // With hello enabled, the status stored in the bean decides between button and
            // spinner, so a recycled row shows the state of its own bean; the tags feed the hello
            // handler's cast.
            if (hasHelloAction) {
                bean?.let { applyHelloStatus(it.loadingStatus) }
                helloButton.tag = bean
                headLayout.tag = bean
            } else {
                // Hidden regardless of any status stored in the bean.
                helloLoading.visibility = View.GONE
                helloButton.visibility = View.GONE

            }
        }

    }

    /**
     * viewType is ignored; every holder uses item_talk.
     */
    fun createTalkViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder<PersonBean> {
        // The listener is captured when the holder is made, so holders built before a later change
        // to itemClickListener keep the earlier one.
        return TalkViewHolder(parent, helloEnabled, itemClickListener, R.layout.item_talk)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createTalkViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        // A null item list counts as empty.
        return items?.size ?: 0
    }

    /**
     * Loading is 1 and idle is 0; PersonBean.loadingStatus is compared against these values.
     */
    companion object {
        private const val STATUS_LOADING = 1
        private const val STATUS_IDLE = 0

        fun getLoadingStatus(): Int {
            return STATUS_LOADING
        }

        fun getIdleStatus(): Int {
            return STATUS_IDLE
        }

    }

}
