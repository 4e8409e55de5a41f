/*
 * Callbacks for rewarded video: the host grants the reward, reports bar and ad readiness, and
 * fills the bar's content view; expand and collapse hooks default to doing nothing.
 */
package com.evnelia.app.cross.stitch.ad

import android.view.View

interface VideoAdListener {

    /**
     * 发放奖励。
     */
    fun onReward()

    /**
     * 是否有视频条
     */
    fun hasVideoBar(): Boolean

    /**
     * 视频广告就绪
     */
    fun readyShowVideo(): Boolean

    /**
     * 视频条展开时
     */
    fun onVideoBarExpand() {}

    /**
     * 视频条收起时
     */
    fun onVideoBarCollapse() {}

    /**
     * 更新视频条内容
     */
    fun onUpdateVideoBarContent(contentView: View)
}
