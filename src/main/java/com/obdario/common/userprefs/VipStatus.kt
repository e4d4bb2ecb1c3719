package com.obdario.common.userprefs

import android.content.Context
import com.obdario.common.ui.PrefsUtil

object VipStatus {
    /**
     * 获取关闭广告的截止时间
     */
    fun getCloseOverTime(context: Context): Long {
        // Unset defaults to 0, so a missing deadline always counts as passed.
        return PrefsUtil.getValue(context, "SHARE_CLOASE_OVER_TIME", 0L) as Long
    }

    /**
     * APP广告显示标识
     *
     * @param isClose 是否关闭广告
     */
    private fun setCloseAd(context: Context, isClose: Boolean) {
        PrefsUtil.putValue(context, "SHARE_CLOASE_AD", isClose)
    }

    private fun isCloseAd(context: Context): Boolean {
        return PrefsUtil.getValue(context, "SHARE_CLOASE_AD", false) as Boolean
    }

    /**
     * 评分提醒截止时间判断
     */
    fun isRateOverTime(context: Context?): Boolean {
        // Returns true only while the stored deadline is ahead. A null context or unset value
        // gives false.
        if (context == null) return false
        val now = System.currentTimeMillis()
        val closeOverTime = PrefsUtil.getValue(context, "APP_RATE_OVERTIME", 0L) as Long
        return closeOverTime > now
    }

    /**
     * 关闭广告时间判断，已过期时清除关闭广告标识
     */
    fun isCloseTime(context: Context): Boolean {
        // The flag alone is not enough. Once the deadline passes, the flag is cleared, so later
        // calls return false.
        if (isCloseAd(context)) {
            val now = System.currentTimeMillis()
            if (getCloseOverTime(context) > now) {
                return true
            } else {
                setCloseAd(context, false)
            }
        }
        return false
    }

    /**
     * VIP of the current period: the ad-free deadline granted for sharing has not passed.
     */
    fun isThisMonthVip(context: Context): Boolean = isCloseTime(context)

    /**
     * Purchased VIP: the expiry the server reported (seconds) is still ahead.
     */
    fun isPurchasedVip(context: Context): Boolean =
        UserPrefs.getOverTimeVip(context) * 1000 > System.currentTimeMillis()
}
