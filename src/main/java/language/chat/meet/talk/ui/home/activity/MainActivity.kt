/*
 * Hosts three tab pages in a NoneSwipeableViewPager and keeps the tab views' selected state
 * matching the shown page. Tab clicks and the "MSG_JUMP_TAB_INT" extra of a starting or new intent
 * all go through selectTab. selectTab moves the pager and marks only that tab as selected.
 * onCreate also starts ImLoginService.
 */
package language.chat.meet.talk.ui.home.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.alibaba.android.arouter.facade.annotation.Route
import com.obdario.common.weiget.NoneSwipeableViewPager
import language.chat.meet.talk.ImLoginService
import language.chat.meet.talk.R
import language.chat.meet.talk.ui.chat.message.MessageFragment
import language.chat.meet.talk.ui.main.fragment.RecommendFragment
import language.chat.meet.talk.ui.my.profile.MyFragment

/**
 * The home screen: the recommend, message and profile tabs. A notification opens it on the
 * message tab with MSG_JUMP_TAB_INT = 1.
 */
@Route(path = "/app/main")
class MainActivity : AppCompatActivity(), View.OnClickListener {

    private val tabs = intArrayOf(R.id.tabRecommend, R.id.tabMessage, R.id.tabMy)
    private lateinit var pager: NoneSwipeableViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        pager = findViewById(R.id.mainPager)
        // A limit of tabs.size - 1, here 2, keeps all three pages created whichever tab is shown.
        pager.offscreenPageLimit = tabs.size - 1
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            // Positions follow the order of tabs: 0 is recommend, 1 is message, and 2 or beyond is
            // profile.
            override fun getItem(position: Int): Fragment = when (position) {
                0 -> RecommendFragment()
                1 -> MessageFragment()
                else -> MyFragment()
            }

            override fun getCount() = tabs.size
        }
        tabs.forEach { findViewById<View>(it).setOnClickListener(this) }
        selectTab(intent.getIntExtra("MSG_JUMP_TAB_INT", 0))
        // The user is logged in from here on: keep the IM session logged in.
        startService(Intent(this, ImLoginService::class.java))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The default is the current page, so a new intent without the extra keeps the shown tab.
        selectTab(intent.getIntExtra("MSG_JUMP_TAB_INT", pager.currentItem))
    }

    override fun onClick(v: View) {
        // Only the tab views have this listener (set at 1025), so indexOf always finds an index.
        selectTab(tabs.indexOf(v.id))
    }

    private fun selectTab(index: Int) {
        pager.currentItem = index
        tabs.forEachIndexed { i, id -> findViewById<View>(id).isSelected = i == index }
    }
}
