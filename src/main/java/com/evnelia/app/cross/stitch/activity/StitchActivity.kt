/*
 * Runs the cross-stitch play screen. onLoading builds or restores a work on ImageTaskExecutor,
 * then posts INIT_RECYCLER_VIEW to mHandler so the palette, ad area and badges are set up on the
 * main thread. save() writes to the repositories off the main thread and posts AFTER_* messages
 * back for dialogs and navigation. The `state` flag set tracks tutorial mode and the
 * progress-reward tip; playTime and resumeTime add up play time across pauses and dialogs. Shield,
 * bomb and bucket are paid for with coins, items or reward videos, and video rewards come back
 * through onAdClose keyed by videoMsg.
 */
package com.evnelia.app.cross.stitch.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.airbnb.lottie.LottieAnimationView
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.AppConfigHolder
import com.evnelia.app.cross.stitch.activity.base.AdLifecycleActivity
import com.evnelia.app.cross.stitch.ad.AnimatorEndListener
import com.evnelia.app.cross.stitch.ad.CharSelectListener
import com.evnelia.app.cross.stitch.ad.DialogListener
import com.evnelia.app.cross.stitch.ad.GameListener
import com.evnelia.app.cross.stitch.ad.TutorialListener
import com.evnelia.app.cross.stitch.ad.VideoAdListener
import com.evnelia.app.cross.stitch.bean.PieceChange
import com.evnelia.app.cross.stitch.bean.StitchPiece
import com.evnelia.app.cross.stitch.bean.TipData
import com.evnelia.app.cross.stitch.config.PercentConfig
import com.evnelia.app.cross.stitch.config.WatchAdConfig
import com.evnelia.app.cross.stitch.dao2.GalleryRepository
import com.evnelia.app.cross.stitch.dao2.GroupRepository
import com.evnelia.app.cross.stitch.dao2.PictureRepository
import com.evnelia.app.cross.stitch.dao2.WorkRepository
import com.evnelia.app.cross.stitch.dialog.CoinsCloseDialog
import com.evnelia.app.cross.stitch.dialog.CrossStitchDialog
import com.evnelia.app.cross.stitch.dialog.CustomDialogView
import com.evnelia.app.cross.stitch.dialog.GameWaitDialog
import com.evnelia.app.cross.stitch.dialog.SettingDialog
import com.evnelia.app.cross.stitch.dialog.SkipTutorialDialog
import com.evnelia.app.cross.stitch.dialog.TutorialDialog
import com.evnelia.app.cross.stitch.dialog.TutorialFinishDialog
import com.evnelia.app.cross.stitch.dialog.WorkInfoDialog
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import com.evnelia.app.cross.stitch.kotlin.CSEventHelper
import com.evnelia.app.cross.stitch.kotlin.ConsumeLocation
import com.evnelia.app.cross.stitch.kotlin.GainLocation
import com.evnelia.app.cross.stitch.kotlin.Interstitial
import com.evnelia.app.cross.stitch.kotlin.Item
import com.evnelia.app.cross.stitch.kotlin.RewardVideo
import com.evnelia.app.cross.stitch.kotlin.VideoBarController
import com.evnelia.app.cross.stitch.model.CanvasState
import com.evnelia.app.cross.stitch.model.PictureRecord
import com.evnelia.app.cross.stitch.model.ProgressRecord
import com.evnelia.app.cross.stitch.model.WorkRecord
import com.evnelia.app.cross.stitch.tip.TutorialFrameLayout
import com.evnelia.app.cross.stitch.util.FileHelper
import com.evnelia.app.cross.stitch.view.ColorBallView
import com.evnelia.app.cross.stitch.view.ColorRecyclerView
import com.evnelia.app.cross.stitch.view.StitchView
import com.evnelia.app.cross.stitch.widget.AdvBgView
import com.evnelia.app.cross.stitch.widget.PreView
import com.ixtafen.abstractadlib.AdEventCallback
import com.ixtafen.abstractadlib.AdManager
import com.ixtafen.abstractadlib.AdShowListener
import com.ixtafen.abstractadlib.BannerAd
import com.ixtafen.event.EwEventSDK
import com.ixtafen.img_loader.ImageLoader
import com.ixtafen.img_loader.thread.ImageTaskExecutor
import com.ixtafen.notifier.OnValueChangeListener
import com.ixtafen.sp_state_notifier.flag.LongFlagSet
import com.ixtafen.util.DebugConfig
import com.ixtafen.util.FileUtils
import com.umeng.analytics.MobclickAgent
import java.io.File
import java.util.ArrayList
import java.util.Collections

class StitchActivity : AdLifecycleActivity(), AdvBgView.AdHeightListener, GameListener
    , CharSelectListener, VideoAdListener, View.OnClickListener, AdShowListener, AdEventCallback
    , Handler.Callback, DialogInterface.OnDismissListener, DialogInterface.OnShowListener
    , DialogListener, TutorialListener, OnValueChangeListener<Boolean> {
    // One code space serves both mHandler messages and the msgWhat of save(), so a save code can
    // be posted and forwarded as-is. save() also tests 4 and 24 directly, and onProtectChar passes
    // 3, matching NOAD_SAVE, PROGRESS_REWARD_SAVE and AUTO_SAVE.
    companion object {
        private const val INIT_RECYCLER_VIEW = 2
        private const val NOAD_SAVE = 4
        private const val USER_SAVE = 5
        private const val BACK_SAVE = 6
        private const val FINISH_SAVE = 7
        private const val AFTER_FIRST_FINISH_SAVE = 8
        private const val FIRST_FINISH_SAVE = 9
        private const val AUTO_SAVE = 3
        private const val AFTER_NOAD_SAVE = 14
        private const val AFTER_BACK_SAVE = 11
        private const val AFTER_USER_SAVE = 10
        private const val HIDE_NAVIGATION_BAR = 12
        private const val PROTECT_BY_AD = 13

        private const val SWITCH_SAVE = 17
        private const val AFTER_SWITCH_SAVE = 18
        private const val START_TUTORIAL = 15
        private const val SHOW_INTERSTITIAL = 16
        private const val BOMB_BY_AD = 19
        private const val BUCKET_BY_AD = 20
        private const val PROGRESS_REWARD_BY_AD = 21
        private const val TIP_PROGRESS_REWARD = 22
        private const val CANCEL_TIP_PROGRESS_REWARD = 23
        private const val PROGRESS_REWARD_SAVE = 24

        /**
         * Each state value is a single bit, so they combine in one LongFlagSet. onProgressChange
         * passes STATE_WAIT_TIP_MESSAGE + STATE_TIPPED_PROGRESS_REWARD + STATE_TIP_PROGRESS_REWARD
         * (128 + 64 + 16 = 208) as one mask.
         */
        private const val STATE_TUTORIAL = 1L
        private const val STATE_TUTORIAL_CAN_SAVE = 2L
        private const val STATE_TUTORIAL_CAN_LEAVE = 4L
        private const val STATE_WAIT_BACK_FROM_SHORE = 8L
        private const val STATE_TIP_FEW_SECONDS = 32L
        private const val STATE_TIP_PROGRESS_REWARD = 16L
        private const val STATE_TIPPED_PROGRESS_REWARD = 64L
        private const val STATE_WAIT_TIP_MESSAGE = 128L
    }

    // Constructed with this activity as its Handler.Callback, so every posted `what` ends up in
    // handleMessage on the thread that built the activity. Background tasks in onLoading and save
    // use it to get back to the UI.
    val mHandler = Handler(this)
    internal lateinit var stitchView: StitchView
    internal lateinit var mRecyclerView: ColorRecyclerView
    internal lateinit var controlView: View
    internal lateinit var mistakeText: TextView
    private lateinit var remainText: TextView

    private lateinit var mPreView : PreView
    private lateinit var progressUnitReward : IntArray
    private lateinit var pieces: Array<StitchPiece>
    private lateinit var settingTipView: TextView
    internal lateinit var unpickAllView: View
    private lateinit var mAdContainer: AdvBgView
    // Remembers the type of the last dialog opened by showCrossStitchDialog, so
    // handleActivityReceivedParam can open the same dialog again when flag 32768 comes back.
    private var dialogType = 0

    private var zoomInView: View? = null
    private var zoomOutView: View? = null
    private var undoView: View? = null
    private var redoView: View? = null
    private var protectView: View? = null
    private var bombView: View? = null
    private var turntableView: View? = null
    private var bucketView: View? = null
    private var unpickView: View? = null
    private var picInPicView: View? = null

    // While true, onClick and onBackPressed drop input. It is raised in onCreate, during blocking
    // saves and for up to 5 s after a reward video is requested.
    internal var loading: Boolean = false
    internal var state = LongFlagSet()
    private var changed = false
    // playTime holds the milliseconds banked from earlier play segments, and resumeTime marks when
    // the current segment began. Unsaved time is playTime + now - resumeTime. For example, 30 s
    // played, then a pause, then 20 s more gives playTime 30000 plus 20000, so 50000 ms is added
    // to useTime on the next save.
    private var playTime = 0L
    private var resumeTime = 0L
    private var importWork = false
    // Says which reward video is pending; onAdClose branches on it once the video completes.
    private var videoMsg = 0
    // The color piece that was deselected when a bomb or bucket was picked, so it can be selected
    // again when the prop is put down.
    private var propSelectedPiece: StitchPiece? = null
    private var mWork: ProgressRecord? = null
    private var dialog: ProgressDialog? = null
    private var mWorkData: CanvasState? = null
    private var mPicture: WorkRecord? = null
    // Number of cells per reward slot. It stays Int.MAX_VALUE until onLoading derives it from the
    // total cell count.
    private var progressUnit = Int.MAX_VALUE
    // Holds total minus the next slot threshold, and onProgressChange compares its argument with
    // it. Int.MIN_VALUE once every slot threshold has been passed, so that check cannot match.
    private var nextRewardDivider = Int.MIN_VALUE
    private var progressRewardTip: View? = null

    private lateinit var videoBarHelper: VideoBarController
    private lateinit var mAdNotifierBanner: BannerAd

    override fun handleActivityReceivedParam() {
        // Flag 1048576 on return: the reached slot that is still unclaimed is marked by setting
        // bit (slot + 1) in removeAd, then saved. Slot 0 sets bit 1 (value 2), slot 1 sets value
        // 4.
        if(receivedFlag(1048576)) {
            val activated = checkProgressTip()
            if(activated != null) {
                mWork?.run {
                    removeAd = removeAd or (1 shl (activated + 1))
                }
            }
            save(PROGRESS_REWARD_SAVE)
        } else if(receivedFlag(32768)) {
            showCrossStitchDialog(dialogType)
        }
    }

    // Runs off the main thread. It builds the work from tutorial asset data or from the
    // "wid"/"pid" extras, turns it into pieces, sizes the palette grid and reward slots, then
    // posts INIT_RECYCLER_VIEW. Any early return skips that post.
    private fun onLoading() {
        ImageTaskExecutor.execute({
            val repository = WorkRepository()
            var fillWork: ProgressRecord? = null
            var fillData: CanvasState? = null
            // The tutorial work and canvas are new objects with no stored id. save() checks for a
            // null id in tutorial mode and inserts them on their first save.
            if (state.hasState(STATE_TUTORIAL)) {
                val number = when(AppSettings.tutorialNumber.value) {
                    2 -> {
                        "tipData2"
                    }
                    else -> {
                        "tipData1"
                    }
                }

                val tipData = FileHelper.readObjectFromAsset(this, number) as TipData
                val picture = PictureRepository().findFirstPictureOfType().apply {
                    mPicture = this
                }
                fillWork = ProgressRecord().apply {
                    mWork = this
                    fillData = CanvasState().apply {
                        mWorkData = this
                    }
                    fillBitmap = filesDir.absolutePath + File.separator + "fill_bitmap" + File.separator + System.currentTimeMillis() + ".png"
                    picId = picture.id!!
                    tipData.getWorkInfo(this, fillData!!)
                    // 30 is binary 11110, so bits 1 to 4 are set. checkProgressTip reads bit (i +
                    // 1) as slot i claimed, so slots 0 to 3 count as claimed and the tutorial
                    // offers no progress reward.
                    removeAd = removeAd or 30
                }
            } else {
                // A missing extra becomes -1. A -1 work id skips the work lookup, and a -1 picture
                // id falls back to the work's picId (see below).
                val receivePid = receivedLong("pid") ?: -1
                val fillWorkId = receivedLong("wid") ?: -1
                importWork = receivedFlag(16)
                if (fillWorkId != -1L) {
                    fillWork = repository.getWork(fillWorkId)
                }
                if (fillWork != null) {
                    mWork = fillWork
                    fillData = repository.getWorkData(fillWork.dataId)
                    if (fillData != null) {
                        mWorkData = fillData
                    }
                }

                // Example: no "pid" extra and a loaded work with picId 42 loads picture 42. An
                // explicit "pid" wins even when a work was loaded.
                val picId = if (receivePid == -1L && fillWork != null) {
                    fillWork.picId
                } else receivePid

                val picture = PictureRepository().getPicture(picId)
                // With no picture there is nothing to draw, so the activity is closed with an
                // error and the background task ends before any view work.
                if (picture == null) {
                    finishWithError()
                    return@execute
                }
                mPicture = picture
                // Sets default analytics "area_id"/"scene_id": imported pictures, groups 0 and 1,
                // or the mapped ids of the picture's group, where a missing group or map entry
                // leaves them unset.
                if(picture.hasAllFlags(WorkRecord.FLAG_IMPORT)) {
                    EwEventSDK.eventTracker().addDefaultEventParameters(this, "area_id", "Import")
                    EwEventSDK.eventTracker().addDefaultEventParameters(this, "scene_id", "Import")
                } else if(picture.groupId == 0L  || picture.groupId == 1L) {
                    EwEventSDK.eventTracker().addDefaultEventParameters(this, "area_id", "Free")
                    EwEventSDK.eventTracker().addDefaultEventParameters(this, "scene_id", "Free")
                } else {
                    GroupRepository().getGroup(picture.groupId)?.let {
                        AppConfigHolder.categoryEventIdMap[it.categoryId]?.let {
                            EwEventSDK.eventTracker().addDefaultEventParameters(this, "area_id", it)
                        }
                        AppConfigHolder.uniqueEventIdMap[it.uniqueId]?.let {
                            EwEventSDK.eventTracker().addDefaultEventParameters(this, "scene_id", it)
                        }
                    }
                }
                if(picture.hasFlag(WorkRecord.FLAG_IMPORT)) {
                    EwEventSDK.removeProperty(this, "pos")
                } else {
                    // Takes the two characters just before the last four of the pixelsBitmap path
                    // as an integer "pos" property. A path ending in "07" followed by four more
                    // characters gives 7. Paths of 6 characters or fewer, or non-numeric pairs,
                    // are skipped quietly.
                    picture.pixelsBitmap.let {
                        if (it.length > 6) {
                            try {
                                EwEventSDK.setProperty(this, "pos", it.substring(it.length - 6, it.length - 4).toInt())
                            } catch (e: Exception) {

                            }
                        }
                    }
                }
            }

            // Palette grid sizing. At 3x density on a 1080 px screen: viewWidth = 1080 - 24 =
            // 1056, spanCount = 1056 / 126 = 8, padding = (1056 - 8 × 120) / 8 / 2 = 6 px per item
            // side.
            val viewWidth = resources.displayMetrics.widthPixels - resources.getDimensionPixelSize(R.dimen.dimen_8dp)
            val itemWidth = resources.getDimensionPixelSize(R.dimen.dimen_40dp)
            val spanCount = (viewWidth / resources.getDimensionPixelSize(R.dimen.dimen_42dp))
            val padding = (viewWidth - spanCount * itemWidth) / spanCount / 2

            // mPicture is non-null here because both branches above set it or return.
            stitchView.setMysteryMode(mPicture!!.isMystery)

            val param = HashMap<String, Any>()
            // Resuming needs both the work and its canvas data. A work whose data row is missing
            // falls through to building fresh pieces from the picture bitmap.
            if (fillWork != null && fillData != null) {
                param["flags"] = "continue"
                param["time_cost"] = (fillWork.useTime / 1000)
                pieces = stitchView.loadWorkData(fillData!!, fillWork)
            } else {
                param["flags"] = "new"
                param["time_cost"] = 0L
                var local = mPicture!!.pixelsBitmap
                if (local.startsWith("local://")) {
                    local = local.substring(8)
                    local = FileHelper.copyAssetToFilesDir(this@StitchActivity, local, "pixels_bitmap")
                    mPicture!!.pixelsBitmap = local
                    PictureRepository().update(mPicture!!)
                }
                // finish() is posted to the handler so it runs on the main thread; returning here
                // skips INIT_RECYCLER_VIEW.
                if(!File(local).exists()) {
                    mHandler.post {
                        finish()
                    }
                    return@execute
                }
                val pixelBitmap = FileHelper.decodeBitmap(local)
                // Pictures flagged FLAG_BIT_16 keep a second bitmap at the same path with "b"
                // appended; other pictures pass null.
                val pixel16Bitmap = if(mPicture!!.hasAllFlags(WorkRecord.FLAG_BIT_16)) {
                    BitmapFactory.decodeFile("${local}b")
                } else {
                    null
                }


                pieces = stitchView.buildPieces(pixelBitmap, pixel16Bitmap, -1, false)
            }

            val total = stitchView.totalCount
            val score = total - stitchView.remainCount
            param["score"] = score
            // Dividing by a Double keeps the fraction. 3000 done of 9000 logs 0.333…, where
            // integer division would give 0.
            param["progre_rate"] = (score / total.toDouble())
            EwEventSDK.eventTracker().logEvent(this, "progre_start", param)

            // Slot size grows with picture size: 9000 cells gives unit 3000, 20000 gives 5000,
            // 40000 gives 8000. The length of progressUnitReward sets how many slots
            // checkProgressTip walks.
            if (total < 10000) {
                progressUnit = total / 3
                progressUnitReward = PercentConfig.getTwoSlotPercents()
            } else if (total < 30000) {
                progressUnit = total / 4
                progressUnitReward = PercentConfig.getThreeSlotPercents()
            } else {
                progressUnit = total / 5
                progressUnitReward = PercentConfig.getFourSlotPercents()
            }

            // If a slot is already reached but unclaimed when the screen opens, the tip is shown
            // after 500 ms when a popup video is ready. Otherwise STATE_TIP_PROGRESS_REWARD waits
            // for onAdLoadSuccess. STATE_TIP_FEW_SECONDS makes that tip hide itself after 5 s.
            val activated = checkProgressTip(fillWork)

            if(activated != null) {
                state.addFlag(STATE_TIP_FEW_SECONDS)
                if(RewardVideo.AUTO_CHECK_POPUP_COINS.hasVideo()) {
                    state.addFlag(STATE_WAIT_TIP_MESSAGE)
                    mHandler.sendEmptyMessageDelayed(TIP_PROGRESS_REWARD, 500)
                } else {
                    state.addFlag(STATE_TIP_PROGRESS_REWARD)
                }
            }

            // Imported works are saved at once, so the import exists as a stored work even if the
            // user leaves without drawing.
            if (importWork) {
                mHandler.sendEmptyMessage(AUTO_SAVE)
            }
            // The grid values travel in the message Bundle because the RecyclerView must be set up
            // on the main thread.
            val msg = Message()
            msg.what = INIT_RECYCLER_VIEW
            val bundle = Bundle()
            bundle.putInt("spanCount", spanCount)
            bundle.putInt("itemWidth", itemWidth)
            bundle.putInt("padding", padding)
            msg.data = bundle
            mHandler.sendMessage(msg)

            // The play-time segment starts only after loading, so decode and setup time are not
            // counted.
            resumeTime = System.currentTimeMillis()
            playTime = 0L
        })
    }

    // Looks up the tool views and sets their first activation state. It must run before
    // initClickListener, which dereferences these fields with !!.
    private fun resetButtonState() {
        protectView = findViewById(R.id.protect)
        bombView = findViewById(R.id.bomb)
        turntableView = findViewById(R.id.turntable)
        bucketView = findViewById(R.id.bucket)
        unpickView = findViewById(R.id.unpick)
        unpickAllView = findViewById(R.id.unpick_all)
        undoView = findViewById(R.id.undo)
        redoView = findViewById(R.id.redo)
        zoomInView = findViewById(R.id.zoom_in)
        zoomOutView = findViewById(R.id.zoom_out)
        picInPicView = findViewById(R.id.preview_switch)
        progressRewardTip = findViewById(R.id.progress_reward_tip)
        protectView!!.isActivated = true
        zoomInView!!.isActivated = true
        zoomOutView!!.isActivated = true
        unpickView!!.isEnabled = true
        unpickAllView.isActivated = false
        undoView!!.isActivated = false
        redoView!!.isActivated = false
        // The control panel's selected state mirrors the stored smart-mode setting.
        findViewById<View>(R.id.ctrl_panel).isSelected = AppSettings.smartMode.value
    }

    // Every tool routes to onClick. Without existsErrorOpt, undo, redo, shield and unpick-all are
    // hidden, and unpick also is unless isDeviceFlagSet. Bomb, bucket and turntable stay visible
    // in every case.
    private fun initClickListener() {
        findViewById<View>(R.id.back).setOnClickListener(this)
        findViewById<View>(R.id.check).setOnClickListener(this)
        findViewById<View>(R.id.noads).setOnClickListener(this)
        findViewById<View>(R.id.save).setOnClickListener(this)
        findViewById<View>(R.id.setting).setOnClickListener(this)
        findViewById<View>(R.id.ctrl_panel).setOnClickListener(this)
        undoView!!.setOnClickListener(this)
        redoView!!.setOnClickListener(this)
        protectView!!.setOnClickListener(this)
        unpickView!!.setOnClickListener(this)
        unpickAllView.setOnClickListener(this)
        zoomInView!!.setOnClickListener(this)
        zoomOutView!!.setOnClickListener(this)
        picInPicView!!.setOnClickListener(this)
        mistakeText.setOnClickListener(this)
        remainText.setOnClickListener(this)
        bombView!!.setOnClickListener(this)
        bucketView!!.setOnClickListener(this)
        turntableView!!.setOnClickListener(this)
        if (!AppSettings.existsErrorOpt.value) {
            redoView!!.visibility = View.GONE
            undoView!!.visibility = View.GONE
            protectView!!.visibility = View.GONE
            if (!AppSettings.isDeviceFlagSet) {
                unpickView!!.visibility = View.GONE
            }
            unpickAllView.visibility = View.GONE
        }
        bombView!!.visibility = View.VISIBLE
        bucketView!!.visibility = View.VISIBLE
        turntableView!!.visibility = View.VISIBLE
    }

    // Order matters: the views and listeners are bound first, then tutorial or setting-tip state,
    // the loading dialog, symbols and notifier listeners. onLoading runs last because it uses
    // stitchView and posts back to the handler.
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        var window = window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // Lets content draw under the status bar, which gets a translucent color;
        // HIDE_NAVIGATION_BAR later adds full immersive flags.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = 0x26000000
        setContentView(R.layout.activity_stitch)
        var root = findViewById<TutorialFrameLayout>(R.id.root)
        mAdNotifierBanner = AdManager.createBanner(this, root)
        stitchView = findViewById<StitchView>(R.id.cross_stitch)
        mRecyclerView = findViewById<ColorRecyclerView>(R.id.recycler_view)
        mistakeText = findViewById<TextView>(R.id.mistake)
        remainText = findViewById<TextView>(R.id.remain)
        controlView = findViewById<View>(R.id.control_view)
        mPreView = findViewById<PreView>(R.id.preview)
        settingTipView = findViewById<TextView>(R.id.setting_tip)
        stitchView.setThumListener(mPreView)
        mAdContainer = findViewById<AdvBgView>(R.id.ad_view)
        mAdContainer.setListener(this)
        stitchView.setStitchListener(this)
        mRecyclerView.setOnColorSelectedListener(this)
        stitchView.setSinglePointMode(AppSettings.singlePointMode.value)
        videoBarHelper = VideoBarController(this, findViewById(R.id.watch_ad), this)
        loading = true
        resetButtonState()
        initClickListener()
        // Flag 64 starts tutorial mode: smart mode off, STATE_TUTORIAL set, two recordState bits
        // changed, and the root tutorial layout prepared with this activity as its listener.
        if (receivedFlag(64)) {
            stitchView.setEnableSmartMode(false)
            state.addFlag(STATE_TUTORIAL)
            AppSettings.recordState.addFlag(8L)
            AppSettings.recordState.removeFlag(16L)
            root.initViews()
            root.listener = this
        } else if(AppSettings.recordState.hasFlag(576L)) {
            settingTipView.visibility = View.VISIBLE
            if(AppSettings.recordState.hasFlag(512L)) {
                settingTipView.setText(R.string.setting_tip2)
            }
        }
        // This local `loading` is the dialog and hides the Boolean field. The key listener eats
        // every key, including back, so the dialog stays up until INIT_RECYCLER_VIEW or onStop
        // dismisses it through `dialog`.
        val loading = ProgressDialog(this).apply {
            setCanceledOnTouchOutside(false)
            setOnKeyListener { _, _, _ -> true }
            setMessage(getString(R.string.loading))
            show()
        }
        dialog = loading

        // Symbols are set on StitchView statically; the letterNumber listener added next keeps
        // them in step through onValueChange.
        StitchView.setSymbols(if(AppSettings.letterNumber.value) StitchView.letterSymbols() else StitchView.numberSymbols())
        AppSettings.letterNumber.addListener(this)
        AdManager.closeNotifier.addListener(this)
        AdManager.loadNotifier.addListener(this)
        onLoading()
        // Clearing isActivated first lets checkTurntableState spin the icon if a turntable video
        // is already available.
        turntableView!!.isActivated = false
        checkTurntableState()
    }

    // isActivated doubles as "already spun for the current video". The icon turns 1080° (three
    // turns) in 1 s only on a false-to-true change. Callers reset it to false to allow another
    // spin.
    private fun checkTurntableState() {
        if(!turntableView!!.isActivated && RewardVideo.AUTO_CHECK_TURNTABLE.hasVideo()) {
            turntableView!!.isActivated = true
            ValueAnimator.ofFloat(0f ,1080f).apply {
                addUpdateListener {
                    turntableView!!.rotation = it.animatedValue as Float
                }
                duration = 1000
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }
        }
    }

    fun onTutorialBack() {

    }

    override fun onTutorialFinish(): Boolean {
        // With flag 256 the finish dialog takes over and false is returned. Otherwise smart mode
        // is enabled, leaving is allowed, and with flag 512 a first auto tutorial may gain save
        // rights and save once.
        if(receivedFlag(256)) {
            TutorialFinishDialog(this, false).apply {
                listener = this@StitchActivity
            }.show()
            return false
        }
        stitchView.setEnableSmartMode(true)
        state.addFlag(STATE_TUTORIAL_CAN_LEAVE)
        if(receivedFlag(512)) {
            if(AppSettings.recordState.noState(32L, null) && !AppSettings.videoTutorial.value && AppSettings.isAutoTutorial) {
                state.addFlag(STATE_TUTORIAL_CAN_SAVE)
                save(AUTO_SAVE)
            }
        }
        return true
    }

    // Asks the user to confirm. The answer comes back through onDialogButtonClick (ids 33 to 35).
    override fun onTutorialSkip() {
        SkipTutorialDialog(this, receivedFlag(256)).apply {
            listener = this@StitchActivity
        }.show()
    }

    // The setting is read again instead of using z. Then the canvas symbols and the palette are
    // both redrawn so they show the same symbol set.
    override fun onValueChange(z: Boolean, tag: Any, vararg extras: Any) {
        StitchView.setSymbols(if(AppSettings.letterNumber.value) StitchView.letterSymbols() else StitchView.numberSymbols())
        stitchView.onSymbolModeChanged()
        mRecyclerView.updateUI()
    }

    override fun onUpdateVideoBarContent(contentView: View) {
        contentView.findViewById<TextView>(R.id.watch_ad_coins).text = "+${AppSettings.videoBarCoins}"
    }

    // Shows the video bar unless the loaded work has ads removed; with no work yet the bar is
    // shown.
    override fun hasVideoBar(): Boolean {
        return !(mWork != null && mWork!!.isAdRemoved())
    }

    override fun onAdHeightChange(z: Boolean) {

    }

    // A completed fill starts a new branch of history, so redo is cleared and undo becomes
    // available.
    override fun onFillEnd() {
        redoView!!.isActivated = false
        undoView!!.isActivated = true
    }

    // When z is true the badge is hidden; otherwise it is shown again. The error badge takes
    // precedence, and the remain badge is used only for 1 to 99 cells left.
    override fun onZoomStateChange(z: Boolean) {
        val error = stitchView.errorCount
        val remain = stitchView.remainCount
        if (z) {
            if (error > 0) {
                hideMistake()
            } else if (remain in 1..99) {
                hideRemain()
            }
        } else {
            if (error > 0) {
                onUpdateError(error)
            } else if (remain in 1..99) {
                onUpdateRemain(remain)
            }
        }
    }

    override fun onAutoSave() {
        mHandler.sendEmptyMessage(AUTO_SAVE)
    }

    // Only start-of-load events count. A progress tip that was waiting for an available video is
    // moved to waiting-for-message and shown right away.
    override fun onAdLoadSuccess(isStart: Boolean, isVideo: Boolean, pos: String?) {
        if (isStart) {
            checkTurntableState()
            if (state.hasState(STATE_TIP_PROGRESS_REWARD)) {
                state.addFlag(STATE_WAIT_TIP_MESSAGE)
                state.removeFlag(STATE_TIP_PROGRESS_REWARD)
                mHandler.sendEmptyMessage(TIP_PROGRESS_REWARD)
            }
        }
    }

    // On a failed load the input lock is lifted and the turntable icon is reset for a later spin.
    override fun onAdLoadFail(isStart: Boolean, isVideo: Boolean, pos: String?) {
        if(isStart) {
            loading = false
            turntableView!!.isActivated = false
            checkTurntableState()
        }
    }

    // Acts only on completed ads. Shield, bomb and bucket rewards are granted via handler
    // messages, so the item and UI updates run in handleMessage. The progress reward is settled
    // here using the current slot.
    override fun onAdClose(isVideo: Boolean, isComplete: Boolean, isReward: Boolean, pos: String?) {
        if(isComplete) {
            turntableView!!.isActivated = false
            checkTurntableState()
            loading = false
            if(isVideo) {
                when (videoMsg) {
                    PROTECT_BY_AD -> {
                        RewardVideo.SHIELD.getReward()
                        mHandler.sendEmptyMessage(PROTECT_BY_AD)
                        videoMsg = 0
                    }
                    BOMB_BY_AD -> {
                        RewardVideo.BOMB.getReward()
                        mHandler.sendEmptyMessage(BOMB_BY_AD)
                        videoMsg = 0
                    }
                    BUCKET_BY_AD -> {
                        RewardVideo.BUCKET.getReward()
                        mHandler.sendEmptyMessage(BUCKET_BY_AD)
                        videoMsg = 0
                    }
                    PROGRESS_REWARD_BY_AD -> {
                        RewardVideo.PROGRESS_REWARD.getReward()
                        val activated = checkProgressTip()
                        if (activated != null) {
                            // A slot reward of 0 sends the user to the turntable instead.
                            // Otherwise the coins are granted and the slot bit is saved: slot 1
                            // with 150 coins gives 150 coins and removeAd |= 4. With no claimable
                            // slot, a flat 80 coins is granted.
                            if(progressUnitReward[activated] == 0) {
                                addSendFlag(524288)
                                startActivity(TurntableActivity::class.java)
                            } else {
                                Item.COIN.gain(GainLocation.PROGRESS_REWARD, progressUnitReward[activated])
                                mHandler.post {
                                    CoinsCloseDialog.CoinsCloseBuilder(this).setCoins(progressUnitReward[activated]).show()
                                }
                                mWork?.let {
                                    work ->
                                    work.removeAd = work.removeAd or (1 shl (activated + 1))
                                }
                                save(PROGRESS_REWARD_SAVE)
                            }
                        } else {
                            Item.COIN.gain(GainLocation.PROGRESS_REWARD, 80)
                            mHandler.post {
                                CoinsCloseDialog.CoinsCloseBuilder(this).setCoins(80).show()
                            }
                        }
                    }
                }
            }
        }
    }

    // Cancels the pending interstitial prompt; called whenever a dialog or another screen takes
    // over.
    internal fun clearTimer() {
        mHandler.removeMessages(SHOW_INTERSTITIAL)
    }

    // Restarts the idle countdown on each interaction. With interstitialWaitTime 60 the prompt
    // comes 60000 ms after the last touch. Tutorial mode and ad-removed works never schedule it.
    internal fun resetTimer() {
        if (state.hasState(STATE_TUTORIAL)) return
        if (mWork != null && mWork!!.isAdRemoved()) return
        mHandler.removeMessages(SHOW_INTERSTITIAL)
        mHandler.sendEmptyMessageDelayed(SHOW_INTERSTITIAL, AppSettings.interstitialWaitTime * 1000L)
    }

    // Main-thread dispatcher for UI work and for follow-ups posted by background loading and
    // saving; it returns true in every case.
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            // The wait dialog shows only while resumed and with an interstitial ready. Otherwise
            // the countdown restarts, so availability is checked again after another full period.
            SHOW_INTERSTITIAL -> {
                if (isRunning && Interstitial.GAME_WAIT.hasInterstitial(true)) {
                    GameWaitDialog(this).show()
                    clearTimer()
                    return true
                }
                resetTimer()
            }
            BOMB_BY_AD -> {
                Item.BOMB.gain(GainLocation.AD)
                onSelectedBomb()
            }
            BUCKET_BY_AD -> {
                Item.BUCKET.gain(GainLocation.AD)
                onSelectedBucket()
            }
            // Moves the tip from pending to shown. Only the tip raised on open or after a claim
            // (STATE_TIP_FEW_SECONDS) hides itself after 5 s; the one raised by onProgressChange
            // stays visible until "check" is tapped.
            TIP_PROGRESS_REWARD -> {
                state.removeFlag(STATE_WAIT_TIP_MESSAGE)
                state.removeFlag(STATE_TIP_PROGRESS_REWARD)
                state.addFlag(STATE_TIPPED_PROGRESS_REWARD)
                progressRewardTip!!.visibility = View.VISIBLE
                if(state.hasState(STATE_TIP_FEW_SECONDS)) {
                    state.removeFlag(STATE_TIP_FEW_SECONDS)
                    mHandler.sendEmptyMessageDelayed(CANCEL_TIP_PROGRESS_REWARD, 5000)
                }
            }
            CANCEL_TIP_PROGRESS_REWARD -> {
                progressRewardTip!!.visibility = View.GONE
            }
            START_TUTORIAL -> {
                (findViewById<TutorialFrameLayout>(R.id.root)).startTutorial(AppSettings.tutorialNumber.value)
            }
            HIDE_NAVIGATION_BAR -> {
                val decorView = window.decorView
                val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
                decorView.systemUiVisibility = uiOptions
            }
            PROTECT_BY_AD -> {
                Item.SHIELD.useByAd()
                onProtectChar()
            }
            // Second half of loading. It runs after onLoading has set `pieces` and the counts, and
            // sets up the video bar, palette, ads and badges. Position 0 is the unpick entry,
            // highlighted when it is selected and cells remain.
            INIT_RECYCLER_VIEW -> {
                videoBarHelper.registerAndStartTimer(WatchAdConfig.instance.getCurrentPairDuration())
                dialog?.dismiss()
                val data = msg.data
                if (stitchView.curSelectedPos == 0) {
                    if (stitchView.remainCount != 0) {
                        unpickView!!.isSelected = true
                    }
                }
                val z: Boolean = stitchView.canProtect()
                if (z != protectView!!.isActivated) {
                    protectView!!.isActivated = z
                }
                picInPicView!!.isSelected = AppSettings.showThumbnail.value
                mPreView.isEnabled = AppSettings.showThumbnail.value
                picInPicView!!.isSelected = AppSettings.showThumbnail.value
                unpickAllView.isActivated = stitchView.errorCount > 0
                // Works with ads removed drop the banner area and the no-ads button and take a
                // smaller bottom padding; other works show both banners.
                if(mWork != null && mWork!!.isAdRemoved()) {
                    mAdContainer.visibility = View.GONE
                    findViewById<View>(R.id.noads).visibility = View.GONE
                    controlView.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.dimen_12dp))
                } else {
                    mAdContainer.show()
                    mAdNotifierBanner.show()
                }

                val spanCount = data.getInt("spanCount")
                val itemWidth = data.getInt("itemWidth")
                val padding = data.getInt("padding")
                mRecyclerView.initView(spanCount, pieces, itemWidth, padding)

                if(AppSettings.smartMode.value && !state.hasState(STATE_TUTORIAL)) {
                    stitchView.notifySmartVisibleChange()
                }

                // The panel height is known only after layout, so the slide-up from below starts
                // in the first global layout callback. The listener removes itself so the
                // animation runs once.
                controlView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        ObjectAnimator.ofFloat(controlView, "translationY", controlView.height.toFloat(), 0f).apply {
                            interpolator = DecelerateInterpolator(2f)
                            addListener(StitchTutorialAnimListener(this@StitchActivity))
                            start()
                        }.duration = 500
                        controlView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                })

                // The error badge takes precedence; the remain badge is shown only when there are
                // no errors and 1 to 99 cells remain.
                val error = stitchView.errorCount
                if (error > 0) {
                    onUpdateError(error)
                    unpickAllView.isActivated = true
                } else {
                    val remain = stitchView.remainCount
                    if (remain in 1..99) {
                        onUpdateRemain(stitchView.remainCount)
                    }
                }
                unpickView!!.isEnabled = true
            }
            AUTO_SAVE -> save(AUTO_SAVE)
            // A posted save code becomes the matching save(); 5 and 6 are USER_SAVE and BACK_SAVE.
            USER_SAVE -> save(5)
            BACK_SAVE -> save(6)
            // Runs after the switch save has stored the work; it opens the other mode with flag
            // 16384 and clears stitchMode.
            AFTER_SWITCH_SAVE -> {
                addSendFlag(16384, false)
                startActivity(CrossStitchActivity::class.java)
                AppSettings.stitchMode.value = false
                return true
            }
            // After the first-completion save, the saving dialog is closed and the turntable opens
            // with flag 65536 and the dialog enter animation.
            AFTER_FIRST_FINISH_SAVE -> {
                run {
                    val dialog = this.dialog
                    if (dialog != null && dialog.isShowing) {
                        dialog.dismiss()
                    }
                    addSendFlag(65536, false)
                    startActivity(TurntableActivity::class.java)
                    overridePendingTransition(R.anim.dialog_enter, 0)
                }
                return true
            }
            AFTER_USER_SAVE -> {
                dialog?.dismiss()
                loading = false
                AlertDialog.Builder(this).run {
                    setMessage(getString(R.string.save_complete))
                    setPositiveButton(R.string.ok, null)
                    show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.secondaryColor))
                }
                clearTimer()
                return true
            }
            // The destination depends on how the screen was opened: imported work goes to main;
            // flags 16384 and 8192 go to groups; 16384 alone goes to main; otherwise the activity
            // just finishes. onBackPressed uses the same order.
            AFTER_BACK_SAVE -> {
                dialog?.dismiss()
                loading = false
                if (importWork) {
                    startSingleActivity(MainActivity::class.java, false)
                } else if(receivedFlag(16384) && receivedFlag(8192)) {
                    startSingleActivity(GroupActivity::class.java, false)
                } else if(receivedFlag(16384)) {
                    startSingleActivity(MainActivity::class.java, false)
                } else {
                    finish()
                }
                return true
            }
            AFTER_NOAD_SAVE -> onHideAd()
        }
        return true
    }

    // Slides the control panel and preview down by the banner height while the banner hides at
    // animation start, then sets both translations back to 0. The smaller padding set at start
    // keeps the panel in its new place.
    private fun onHideAd() {
        val t = mPreView.parent as View
        val listener = ValueAnimator.AnimatorUpdateListener { animation ->
            val value = animation.animatedValue as Float
            controlView.translationY = value
            t.translationY = value
        }
        val animator = ValueAnimator.ofFloat(0f, BannerAd.bannerHeight.toFloat())
        animator.addUpdateListener(listener)
        animator.addListener(object : AnimatorEndListener() {
            override fun onAnimationStart(animation: Animator) {
                mAdContainer.hide()
                controlView.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.dimen_12dp))
                mAdNotifierBanner.hide()
            }

            override fun onAnimationEnd(animation: Animator) {
                controlView.translationY = 0f
                t.translationY = 0f
            }
        })
        animator.interpolator = AccelerateInterpolator()
        animator.start()
    }

    // After a color's finish state changes, the shield stays active only while that color has
    // cells left, and its palette item is redrawn.
    override fun onColorFinishStateChange(color: Int) {
        val piece = pieces[color]
        protectView!!.isActivated = piece.remainNum != 0
        mRecyclerView.updateItem(color)
    }

    override fun onClick(view: View?) {
        // The idle countdown restarts even for taps that the loading check below ignores.
        resetTimer()
        if(loading) return
        when(view?.id) {
            R.id.mistake -> {
                MobclickAgent.onEvent(this, "stitch_mistake")
                stitchView.checkFinished()
            }
            R.id.remain -> {
                MobclickAgent.onEvent(this, "stitch_remain")
                stitchView.findNearestCell(null, false)
            }
            R.id.turntable -> {
                MobclickAgent.onEvent(this, "stitch_turntable")
                addSendFlag(4194304)
                startActivity(TurntableActivity::class.java)
            }
            R.id.back -> {
                MobclickAgent.onEvent(this, "stitch_back")
                onBackPressed()
            }
            R.id.protect -> {
                // Only the first selected piece is handled; with no selection nothing happens. A
                // shielded or finished piece first just clears the canvas view's activated state,
                // and a later tap shows the matching toast.
                for (piece in pieces) {
                    if (piece.isSelected) {
                        if(piece.isProtect || piece.remainNum <= 0) {
                            if(stitchView.isActivated) {
                                stitchView.isActivated = false
                                return
                            }
                        }
                        if(piece.isProtect) {
                            Toast.makeText(this, R.string.tip_shield_already_used, Toast.LENGTH_SHORT).show()
                        } else if(piece.remainNum <= 0) {
                            Toast.makeText(this, R.string.tip_shield_already_finished, Toast.LENGTH_SHORT).show()
                        } else {
                            MobclickAgent.onEvent(this, "stitch_protect")
                            showCrossStitchDialog(1)
                        }
                        return
                    }
                }
            }
            R.id.unpick_all -> {
                // With errors this opens the unpick-all dialog. Without errors the first tap only
                // deactivates the button and later taps show a toast.
                if(stitchView.errorCount > 0) {
                    MobclickAgent.onEvent(this, "stitch_unpick_all")
                    showCrossStitchDialog(2)
                } else {
                    if(unpickAllView.isActivated) {
                        unpickAllView.isActivated = false
                    } else {
                        Toast.makeText(this, R.string.tip_revise_all, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.bomb -> {
                // A second tap on a selected bomb puts it down; otherwise the bomb dialog (type 4)
                // offers coins, item or video.
                if(bombView!!.isSelected) {
                    onUnSelectedBomb()
                } else {
                    MobclickAgent.onEvent(this, "stitch_bomb")
                    showCrossStitchDialog(4)
                }
            }
            R.id.bucket -> {
                if(bucketView!!.isSelected) {
                    onUnSelectedBucket()
                } else {
                    MobclickAgent.onEvent(this, "stitch_bucket")
                    showCrossStitchDialog(5)
                }
            }
            // Selects palette position 0 (unpick) and turns the shield off, since there is no
            // color to protect.
            R.id.unpick -> {
                MobclickAgent.onEvent(this, "stitch_unpick")
                protectView!!.isActivated = false
                view?.isSelected = true
                onSelectedCharAtPosition(0)
                mRecyclerView.setSelectedPos(0)
            }
            R.id.undo -> {
                MobclickAgent.onEvent(this, "stitch_undo")
                // undo() returns null when there is nothing to undo; otherwise it tells whether
                // more undo steps remain. On null the first tap only deactivates the button and
                // later taps toast. Redo below follows the same pattern.
                val undoAble = stitchView.undo()
                if(undoAble != null) {
                    redoView!!.isActivated = true
                    undoView!!.isActivated = undoAble
                } else {
                    if(undoView!!.isActivated) {
                        undoView!!.isActivated = false
                    } else {
                        Toast.makeText(this@StitchActivity, R.string.tip_undo, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.redo -> {
                MobclickAgent.onEvent(this, "stitch_redo")
                val redoAble = stitchView.redo()
                if(redoAble != null) {
                    undoView!!.isActivated = true
                    redoView!!.isActivated = redoAble
                } else {
                    if(redoView!!.isActivated) {
                        redoView!!.isActivated = false
                    } else {
                        Toast.makeText(this, R.string.tip_redo, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.setting -> {
                // Counts taps for debug config. Opening settings clears both setting-tip bits for
                // good, and the single-point mode is applied again when the dialog closes.
                DebugConfig.countTap()
                if(settingTipView.visibility == View.VISIBLE || AppSettings.recordState.hasFlag(576L)) {
                    settingTipView.visibility = View.GONE
                    AppSettings.recordState.removeFlag(576L)
                }
                val dialog = SettingDialog(this, state.noState(STATE_TUTORIAL))
                dialog.setDialogListener(this)
                clearTimer()
                dialog.setOnDismissListener {
                    stitchView.setSinglePointMode(AppSettings.singlePointMode.value)
                }
                dialog.show()
            }
            R.id.ctrl_panel -> {
                // Toggles smart mode; the canvas works out visible colors again and the palette
                // switches layout.
                MobclickAgent.onEvent(this, "stitch_ctrl_preview")
                AppSettings.smartMode.value = !AppSettings.smartMode.value
                view?.isSelected = AppSettings.smartMode.value
                stitchView.notifySmartVisibleChange()
                mRecyclerView.switchMode(AppSettings.smartMode.value)
            }
            R.id.save -> {
                MobclickAgent.onEvent(this, "stitch_save")
                save(USER_SAVE)
            }
            R.id.zoom_out -> {
                if(zoomOutView!!.isActivated) {
                    MobclickAgent.onEvent(this, "stitch_zoom_out")
                    stitchView.zoomOut()
                } else {
                    Toast.makeText(this, R.string.tip_zoom_out, Toast.LENGTH_SHORT).show()
                }
            }
            R.id.zoom_in -> {
                if(zoomInView!!.isActivated) {
                    MobclickAgent.onEvent(this, "stitch_zoom_in")
                    stitchView.zoomIn()
                } else {
                    Toast.makeText(this, R.string.tip_zoom_in, Toast.LENGTH_SHORT).show()
                }
            }
            R.id.preview_switch -> {
                MobclickAgent.onEvent(this, "stitch_back")
                AppSettings.showThumbnail.value = !AppSettings.showThumbnail.value
                mPreView.isEnabled = AppSettings.showThumbnail.value
                view?.isSelected = AppSettings.showThumbnail.value
            }
            R.id.check -> {
                // Opening the info dialog clears a pending tip. It marks the tip as shown when a
                // slot is claimable, so onProgressChange will not raise it again.
                MobclickAgent.onEvent(this, "stitch_info")
                state.removeFlag(STATE_TIP_PROGRESS_REWARD)
                if(checkProgressTip() != null) {
                    state.addFlag(STATE_TIPPED_PROGRESS_REWARD)
                }
                state.removeFlag(STATE_TIP_FEW_SECONDS)
                if(progressRewardTip!!.visibility == View.VISIBLE) {
                    progressRewardTip!!.visibility = View.GONE
                }
                showInfoDialog()
            }
            R.id.noads -> {
                MobclickAgent.onEvent(this, "stitch_noad")
                showCrossStitchDialog(3)
            }
        }
    }

    // Canvas-driven selection: only the palette follows, and the canvas is not asked to select
    // again.
    override fun onAutoSelectedChar(pos: Int) {
        onSelectedColor(pos, true)
    }

    override fun onTouched() {
        resetTimer()
    }

    override fun onSinglePointMoveUp() {

    }

    // isMaxium drives the zoom-out button and isMini the zoom-in button; a button that is not
    // activated shows a toast when tapped.
    override fun onZoomStateChange(isMini: Boolean, isMaxium: Boolean) {
        zoomOutView!!.isActivated = isMaxium
        zoomInView!!.isActivated = isMini
    }

    override fun onSelectedCharAtPosition(position: Int) {
        onSelectedColor(position, false)
    }

    override fun onSmartVisibleChange(listChange: ArrayList<PieceChange>) {
        // Works only in smart mode and only when visibility actually changed, so the selection
        // moves just when needed.
        if (AppSettings.smartMode.value && listChange.isNotEmpty()) {
            var selectedVisible = false
            for (piece in pieces) {
                if (piece.isSmartVisible && piece.isSelected) {
                    selectedVisible = true
                    break
                }
            }
            // the selected color left the visible area: select the first visible one
            if (!selectedVisible) {
                for (piece in pieces) {
                    if (piece.isSmartVisible) {
                        onSelectedColor(piece.index, false)
                        break
                    }
                }
            }
            mRecyclerView.visiblePiecesChange(listChange)
        }
    }

    // Paired with onShow: showing a dialog banks elapsed time into playTime, and dismissing it
    // starts a new segment, so time with a dialog open is not counted.
    override fun onDismiss(di: DialogInterface?) {
        resumeTime = System.currentTimeMillis()
    }

    override fun onShow(di: DialogInterface?) {
        // Finished works stop the clock, so no time is banked.
        if((mWork?.finished ?: 0) == 0) {
            playTime += System.currentTimeMillis() - resumeTime
            resumeTime = System.currentTimeMillis()
        }
    }

    override fun onBackPressed() {
        // Checks run in order: a tutorial that cannot be left asks to skip; an open custom dialog
        // is only closed; loading ignores back; an unsaved tutorial just finishes.
        if (state.hasState(STATE_TUTORIAL) && state.noState(STATE_TUTORIAL_CAN_LEAVE)) {
            onTutorialSkip()
            return
        }
        val c = findViewById<CustomDialogView>(R.id.custom_dialog_view)
        c?.dismiss()
        if(c != null) return
        if(loading) return
        if (state.hasState(STATE_TUTORIAL) && state.noState(STATE_TUTORIAL_CAN_SAVE)) {
            finish()
        } else {
            // Unsaved work, or isDeviceFlagSet, goes through BACK_SAVE, whose follow-up
            // AFTER_BACK_SAVE navigates. Saved work logs the exit and navigates here directly.
            if(!stitchView.saved || AppSettings.isDeviceFlagSet) {
                mHandler.sendEmptyMessage(BACK_SAVE)
                return
            }
            val param = HashMap<String, Any>()
            param["time_cost"] = (mWork?.useTime ?: 0L) / 1000
            val score = stitchView.totalCount - stitchView.remainCount
            param["score"] = score
            param["progre_rate"] = (score / stitchView.totalCount.toDouble())
            EwEventSDK.eventTracker().logEvent(this, "progre_exit", param)
            dialog?.dismiss()
            if (importWork) {
                startSingleActivity(MainActivity::class.java, false)
            } else if(receivedFlag(16384) && receivedFlag(8192)) {
                startSingleActivity(GroupActivity::class.java, false)
            } else if(receivedFlag(16384)) {
                startSingleActivity(MainActivity::class.java, false)
            } else {
                finish()
            }
        }
    }

    // When coins are short the user is sent to the turntable screen, and the idle countdown stops.
    private fun showCoinsStoreDialog() {
        startActivity(TurntableActivity::class.java)
        overridePendingTransition(R.anim.dialog_enter, 0)
        clearTimer()
    }

    private fun showInfoDialog() {
        WorkInfoDialog(this).apply {
            val colors = ArrayList<StitchPiece>()
            // Keeps at most three pieces with 1 to 9999 cells left. When a fourth is added, the
            // list is sorted with StitchItemSortComparator, the last entry is dropped, and `less`
            // becomes the new last entry's count, so only pieces below it are admitted afterwards.
            var less = 10000
            pieces.forEach { piece ->
                if(piece.remainNum in 1 until less) {
                    colors.add(piece)
                    if(colors.size > 3) {
                        if(colors.size > 1) {
                            Collections.sort(colors, StitchItemSortComparator())
                        }
                        colors.removeAt(colors.size - 1)
                        less = colors.last().remainNum
                    }
                }
            }
            setColors(colors)

            var resumeToCalculate = mWork?.run {
                useTime
            } ?: 0L
            // Stored useTime plus this session's unsaved time, unless the work is finished. A
            // finished work shows only its stored total.
            resumeToCalculate += if(mWork?.finished != 1) System.currentTimeMillis() - resumeTime + playTime else 0
            setUseTime(resumeToCalculate)
            setListener(this@StitchActivity)
            val total = stitchView.totalCount
            val remain = stitchView.remainCount
            // Integer percent: 9000 total with 6000 left gives 100 × 3000 / 9000 = 33.
            setProgress(100 * (total - remain) / total)
            val info = mWork
            val unit = progressUnit
            val reward = progressUnitReward
            setData(info, total - remain, unit, reward)
            setOnDismissListener(this@StitchActivity)
            show()
            clearTimer()
            // Banks time as the dialog opens, since onShow is not registered on it. onDismiss
            // restarts the segment.
            if((mWork?.finished ?: 0) == 0) {
                playTime += System.currentTimeMillis() - resumeTime
                resumeTime = System.currentTimeMillis()
            }
        }
    }

    // The ids come from the game's dialogs. Paid branches open the coin store when the purchase
    // fails, and the method returns true in every case.
    override fun onDialogButtonClick(id: Int): Boolean {
        resetTimer()
        when (id) {
            4 -> {
                MobclickAgent.onEvent(this, "stitch_protect_video")
                if(RewardVideo.SHIELD.showVideo(this)) {
                    afterShowVideo(PROTECT_BY_AD)
                }
            }
            5 -> {
                if(!Item.SHIELD.useByCoins(50)) {
                    showCoinsStoreDialog()
                    return true
                }
                MobclickAgent.onEvent(this, "stitch_protect_coins")
                onProtectChar()
            }
            6 -> {
                // A free shield is used only when an item can be consumed; otherwise nothing
                // happens.
                if(!Item.SHIELD.consume()) return true
                MobclickAgent.onEvent(this, "stitch_protect_free")
                onProtectChar()
            }
            7 -> {
                MobclickAgent.onEvent(this, "dialog_coin_store")
                startActivity(TurntableActivity::class.java)
                overridePendingTransition(R.anim.dialog_enter, 0)
            }
            8 -> {
                // Unpicking all costs one unit per wrong stitch, passed as the error count.
                if(!Item.REVISE.useByCoins(stitchView.errorCount)) {
                    showCoinsStoreDialog()
                    return true
                }
                MobclickAgent.onEvent(this, "stitch_unpick_coins")
                onUnpickAll()
            }
            9 -> {
                MobclickAgent.onEvent(this, "stitch_unpick_free")
                Item.REVISE.consume()
                onUnpickAll()
            }
            10 -> {
                // Removing ads costs 500 coins. NOAD_SAVE marks the work ad-removed and then posts
                // AFTER_NOAD_SAVE, which animates the banner away.
                if(!Item.COIN.consume(ConsumeLocation.REMOVE_AD, 500)) {
                    showCoinsStoreDialog()
                    return true
                }
                MobclickAgent.onEvent(this, "stitch_removead_coins")
                findViewById<View>(R.id.noads).visibility = View.GONE
                videoBarHelper.resetBar()
                save(NOAD_SAVE)
            }
            14, 15, 16 -> {
                // Builds the same capped list of up to three pieces as showInfoDialog, ordered by
                // StitchItemOrderComparator. Ids 14, 15 and 16 select entries 0, 1 and 2, and a
                // shorter list ignores the request.
                val less = ArrayList<StitchPiece>()
                var number = 10000
                pieces.forEach { piece ->
                    if(piece.remainNum in 1 until number) {
                        less.add(piece)
                        if(less.size > 3) {
                            if(less.size > 1) {
                                Collections.sort(less, StitchItemOrderComparator())
                            }
                            less.removeAt(less.size - 1)
                            number = less.last().remainNum
                        }
                    }
                }
                val tipColor = when (id){
                    15 -> {
                        1
                    } 16 -> {
                        2
                    } else -> {
                        0
                    }
                }
                if(less.size > tipColor) {
                    onSelectedColor(less[tipColor].index, false)
                    mRecyclerView.updateUI()
                    stitchView.updatePiece(less[tipColor])
                    unpickView!!.isSelected = false
                }
            }
            31 -> {
                // Shows the video tutorial unless a custom dialog is already open. Otherwise it
                // relaunches this activity with flag 64, which onCreate reads as tutorial mode.
                if(AppSettings.videoTutorial.value) {
                    if(findViewById<View>(R.id.custom_dialog_view) != null) return true
                    val tutorialDialog = TutorialDialog(this, findViewById(R.id.root))
                    tutorialDialog.addOnShowListener(this)
                    tutorialDialog.addOnDismissListener(this)
                    tutorialDialog.show()
                    clearTimer()
                } else {
                    addSendFlag(64, false)
                    startActivity(StitchActivity::class.java)
                }
            }
            32 -> {
                // An unsaved work is saved first; SWITCH_SAVE then posts AFTER_SWITCH_SAVE, which
                // does the same switch.
                if (stitchView.saved) {
                    addSendFlag(16384, false)
                    startActivity(CrossStitchActivity::class.java)
                    AppSettings.stitchMode.value = false
                } else {
                    save(SWITCH_SAVE)
                }
            }
            33 -> {
                // With flag 256 the activity is replaced by a fresh instance in stitch mode;
                // otherwise it simply finishes.
                if(receivedFlag(256)) {
                    justFinish()
                    startActivity(StitchActivity::class.java)
                    AppSettings.stitchMode.value = true
                } else {
                    finish()
                }
            }
            34 -> {
                finish()
            }
            35 -> {
                MobclickAgent.onEvent(this, "tip_skip")
                finish()
            }
            40 -> {
                if(!Item.BOMB.buyByCoins(50)) {
                    showCoinsStoreDialog()
                    return true
                }
                MobclickAgent.onEvent(this, "stitch_bomb_coins")
                onSelectedBomb()
            }
            41 -> {
                if(Item.BOMB.count() <= 0) return true
                onSelectedBomb()
            }
            42 -> {
                MobclickAgent.onEvent(this, "stitch_bomb_video")
                if(RewardVideo.BOMB.showVideo(this)) {
                    afterShowVideo(BOMB_BY_AD)
                }
            }
            43 -> {
                if (!Item.BUCKET.buyByCoins(50)) {
                    showCoinsStoreDialog()
                    return true
                }
                MobclickAgent.onEvent(this, "stitch_bucket_coins")
                onSelectedBucket()
            }
            44 -> {
                if(Item.BUCKET.count() <= 0) return true
                onSelectedBucket()
            }
            45 -> {
                MobclickAgent.onEvent(this, "stitch_bucket_video")
                if(RewardVideo.BUCKET.showVideo(this)) {
                    afterShowVideo(BUCKET_BY_AD)
                }
            }
            46 -> {
                if (RewardVideo.PROGRESS_REWARD.showVideo(this)) {
                    afterShowVideo(PROGRESS_REWARD_BY_AD)
                }
            }
            47 -> {
                addSendFlag(262144)
                startActivity(TurntableActivity::class.java)
            }
        }
        return true
    }

    // Walks slots with thresholds (i + 1) × progressUnit. It returns the first reached slot whose
    // removeAd bit (i + 1) is clear. At the first unreached slot it stores nextRewardDivider and
    // returns null. Example: total 9000, unit 3000, score 3500, removeAd 2 gives slot 0 claimed,
    // then 3500 < 6000, so divider = 3000 and null is returned.
    private fun checkProgressTip(mWork: ProgressRecord? = this.mWork): Int? {
        val total = stitchView.totalCount
        val score = total - stitchView.remainCount
        for (i in 0 until progressUnitReward.size) {
            if(score < progressUnit * i + progressUnit) {
                nextRewardDivider = total - (progressUnit * i + progressUnit)
                return null
            }
            if(((mWork?.removeAd ?: 0) and (1 shl (i + 1))) == 0) {
                return i
            }
        }
        nextRewardDivider = Int.MIN_VALUE
        return null
    }

    // Records which reward to grant in onAdClose and blocks input meanwhile. The delayed post
    // unlocks after 5 s even if the close callback never comes.
    private fun afterShowVideo(msg: Int) {
        videoMsg = msg
        loading = true
        clearTimer()
        mHandler.postDelayed({
            loading = false
        }, 5000)
    }

    // Position -1 toggles lock smart mode rather than selecting a color. If selectColor returns
    // pos itself, the view centers on that piece instead of changing the selection.
    private fun onSelectedColor(pos: Int, isAutoSelect: Boolean) {
        resetTimer()
        if(pos == -1) {
            AppSettings.lockSmartMode.value = !AppSettings.lockSmartMode.value
            stitchView.notifySmartVisibleChange()
            mRecyclerView.updateItem(-1)
            return
        }
        // Manual picks go through stitchView.selectColor. Getting pos back means the color did not
        // change, so the view only updates that piece.
        if(!isAutoSelect) {
            if(stitchView.selectColor(pos) != pos) {
                unpickView!!.isSelected = pos == 0
                mRecyclerView.setSelectedPos(pos)
                protectView!!.isActivated = false
            } else {
                stitchView.updatePiece(pieces[pos])
            }
        } else {
            mRecyclerView.setSelectedPos(pos)
        }
        // Runs for every path and overwrites the shield state set above. Position 0 is the unpick
        // entry, so its button is highlighted only then.
        protectView!!.isActivated = stitchView.canProtect()
        unpickView!!.isSelected = pos == 0
    }

    override fun useProp(type: Int): Boolean {
        // Consumes one bucket (type 1) or bomb (type 2). On success it leaves prop mode; other
        // types do nothing and still return true.
        when (type) {
            1 -> {
                if (Item.BUCKET.consume()) {
                    onUnSelectedBucket()
                }
            }
            2 -> {
                if (Item.BOMB.consume()) {
                    onUnSelectedBomb()
                }
            }
        }
        return true
    }

    // Leaves prop mode (type 0) and selects the remembered piece again. With none remembered, the
    // unpick entry is highlighted instead.
    private fun onUnSelectedBomb() {
        bombView!!.isSelected = false
        stitchView.setPropType(0)
        changePropSelectedPiece(propSelectedPiece)
        if (propSelectedPiece == null) {
            unpickView!!.isSelected = true
        } else {
            mRecyclerView.setSelectedPos(0)
        }
        protectView!!.isActivated = stitchView.canProtect()
    }

    /**
     * @param piece
     * @return 被反选的棋子
     */
    private fun changePropSelectedPiece(piece: StitchPiece?): StitchPiece? {
        // Deselects every selected piece other than `piece`. With several selected, the one
        // returned is the last in array order. A null argument deselects all.
        var unselected: StitchPiece? = null
        for (p in pieces) {
            if (p.isSelected && p != piece) {
                unselected = p
                p.isSelected = false
            }
        }
        piece?.isSelected = true
        return unselected
    }

    private fun onUnSelectedBucket() {
        bucketView!!.isSelected = false
        stitchView.setPropType(0)
        changePropSelectedPiece(propSelectedPiece)
        if (propSelectedPiece == null) {
            unpickView!!.isSelected = true
        } else {
            mRecyclerView.setSelectedPos(0)
        }
        protectView!!.isActivated = stitchView.canProtect()
    }

    private fun onSelectedBomb() {
        // The current color is remembered only when the bucket is not already active. Switching
        // from bucket to bomb therefore keeps the originally remembered piece instead of storing
        // null.
        stitchView.setPropType(2)
        if (!bucketView!!.isSelected) {
            propSelectedPiece = changePropSelectedPiece(null)
            if (propSelectedPiece == null) {
                unpickView!!.isSelected = false
            } else {
                mRecyclerView.setSelectedPos(0)
            }
        }
        protectView!!.isActivated = false
        bombView!!.isSelected = true
        bucketView!!.isSelected = false
    }

    private fun onSelectedBucket() {
        // Mirror of onSelectedBomb with prop type 1. The color is remembered only when no bomb is
        // active.
        stitchView.setPropType(1)
        if (!bombView!!.isSelected) {
            propSelectedPiece = changePropSelectedPiece(null)
            if (propSelectedPiece == null) {
                unpickView!!.isSelected = false
            } else {
                mRecyclerView.setSelectedPos(0)
            }
        }
        protectView!!.isActivated = false
        bombView!!.isSelected = false
        bucketView!!.isSelected = true
    }

    private fun onProtectChar() {
        // Marks the selected color as shielded and auto-saves (3). Then a shield icon flies from
        // the canvas center to the palette item. Index 0, meaning no color or unpick, skips the
        // animation.
        stitchView.markColor(stitchView.curSelectedPos)
        protectView!!.isActivated = false
        save(3)
        var selectedIndex = 0
        for (i in pieces.indices) {
            val piece = pieces[i]
            if (piece.isSelected) {
                selectedIndex = piece.index
                break
            }
        }
        if(selectedIndex == 0) return
        val group = findViewById<FrameLayout>(R.id.root)
        // Vertical offset from the root center to the canvas center. Canvas height 1200, parent
        // top 200 and root height 2000 give 600 + 200 - 1000 = -200.
        val startLocationY = stitchView.height / 2 + (stitchView.parent as View).top - group.height / 2
        val protect = ImageView(this).apply {
            setImageResource(R.drawable.ic_protect)
            visibility = View.INVISIBLE
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.gravity = Gravity.CENTER
            layoutParams = params
            translationY = startLocationY.toFloat()
        }
        findViewById<FrameLayout>(R.id.root).addView(protect)
        val view = mRecyclerView.getChildViewAt(selectedIndex)
        // If the palette child at that index is not a ColorBallView, the icon target cannot be
        // found. The item is just refreshed and the temporary icon removed after 200 ms.
        if(view !is ColorBallView) {
            mRecyclerView.updateItem(selectedIndex)
            mHandler.postDelayed({
                findViewById<FrameLayout>(R.id.root).removeView(protect)
            }, 200)
            return
        }
        val alphaAnim = ObjectAnimator.ofFloat(protect, "alpha", 0f, 1f)
        alphaAnim.duration = 200
        protect.visibility = View.INVISIBLE
        protect.measure(0, 0)

        val rect = view.protectIconRect

        // startX/startY are the offsets from the icon's start to the center of the ball's shield
        // rect, summed through the ball's parent chain. The update listener scales them by the
        // 0-to-1 progress.
        val startX = view.left + (view.parent as View).left + rect.left + rect.width() / 2f - (protect.parent as View).width / 2
        val startY = view.top + (view.parent as View).top + (view.parent.parent as View).top + (view.parent.parent.parent as View).top + rect.top + rect.height() / 2f - stitchView.height / 2 - (stitchView.parent as View).top
        val scale = rect.width() / protect.measuredWidth

        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            protect.translationX = startX * value
            protect.translationY = startY * value + startLocationY
            // Size goes from 1× to `scale` and alpha from 1 to 0.3 along the flight.
            val factor = (scale - 1f) * value + 1f
            protect.scaleX = factor
            protect.scaleY = factor
            protect.alpha = 1f - value * 0.7f
        }
        animator.duration = 350
        // The 200 ms fade-in starts at once and the 350 ms flight starts after a 400 ms delay.
        // StitchFlyInAnimListener takes over when the set ends.
        val set = AnimatorSet()
        set.addListener(StitchFlyInAnimListener(protect, this, selectedIndex))
        set.play(animator).after(400)
        set.play(alphaAnim)
        set.start()
    }

    private fun onUnpickAll() {
        // Clearing wrong stitches makes the old undo/redo history invalid, so both buttons are
        // deactivated.
        stitchView.clearWrongStitches()
        redoView!!.isActivated = false
        undoView!!.isActivated = false
        val lottie = LottieAnimationView(this).apply {
            val params = FrameLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.unpick_lottie_width), resources.getDimensionPixelSize(R.dimen.unpick_lottie_height))
            params.gravity = Gravity.CENTER
            layoutParams = params
        }
        val group = findViewById<FrameLayout>(R.id.root)
        group.addView(lottie)
        val startLocationY = stitchView.height / 2 + (stitchView.parent as View).top - group.height / 2
        lottie.translationY = startLocationY.toFloat()
        lottie.setAnimation("lottie/unpick_a.json")
        // The temporary animation view over the canvas center removes itself from the root when it
        // ends.
        lottie.addAnimatorListener(RemoveViewOnEndListener(group, lottie))
        lottie.playAnimation()
    }

    override fun onReward() {
        // Reward from the video bar: coins are added, the idle countdown restarts, and a coin
        // popup is shown.
        Item.COIN.gain(GainLocation.VIDEO_GET, AppSettings.videoBarCoins)
        resetTimer()
        CoinsCloseDialog.CoinsCloseBuilder(this).setCoins(AppSettings.videoBarCoins).show()
    }

    private fun save(msgWhat: Int) {
        // A tutorial without save rights writes nothing; every other call goes on to the
        // background write.
        if (state.hasState(STATE_TUTORIAL) && state.noState(STATE_TUTORIAL_CAN_SAVE)) return
        // Only user, back and switch saves show the saving dialog and lock input; the dialog is
        // created on first use and kept in `dialog`.
        if (msgWhat == USER_SAVE || msgWhat == BACK_SAVE || msgWhat == SWITCH_SAVE) {
            var loading = this.dialog
            if (loading == null) {
                loading = ProgressDialog(this).apply {
                    setCanceledOnTouchOutside(false)
                    this@StitchActivity.dialog = this
                }
            }
            loading.setMessage(getString(R.string.saving))
            loading.show()
            clearTimer()
            this.loading = true
        }
        ImageTaskExecutor.execute({
            val currentTime = System.currentTimeMillis()
            val repository = WorkRepository()
            var fillInfo: ProgressRecord? = mWork
            val fillData: CanvasState? = mWorkData
            if (fillInfo != null && fillData != null) {
                stitchView.writeWorkData(fillData)
                stitchView.fillWorkInfo(fillInfo)
                fillInfo.lastUpdateTime = currentTime
                // Session time is added only while unfinished. onFinish has already added it for
                // finished works, so adding here would count it twice.
                if (fillInfo.finished == 0) {
                    fillInfo.useTime = fillInfo.useTime + System.currentTimeMillis() - resumeTime + playTime
                    playTime = 0
                    resumeTime = System.currentTimeMillis()
                }
                if (msgWhat == 4) {
                    fillInfo.markAdRemoved()
                }
                // The first save of a tutorial work inserts canvas and work rows and swaps in the
                // stored copies so later saves update them. Record-state bit 32 is set, which
                // onTutorialFinish checks before auto-saving.
                if (state.hasState(STATE_TUTORIAL) && fillInfo.id == null) {
                    fillData.id = null
                    val dataId = repository.saveWorkData(fillData)
                    fillInfo.dataId = dataId
                    fillInfo.picId = mPicture!!.id!!
                    val inserted = repository.getWork(repository.insert(fillInfo))
                    if (inserted != null) {
                        mWork = inserted
                        fillInfo = inserted
                    }
                    mWorkData = repository.getWorkData(dataId)
                    AppSettings.recordState.addFlag(32L)
                } else {
                    repository.update(fillInfo)
                    repository.updateWorkData(fillData)
                }
                // Passes the work and picture ids back in the result extras.
                addSendExtra("wid", true, longValue = fillInfo!!.id)
                addSendExtra("pid", true, longValue = mPicture!!.id)
            } else {
                // With no work yet, a new one is built from the canvas. A null workData ends the
                // task with no follow-up message posted.
                addSendFlag(2048, true)
                val workData = stitchView.workData ?: return@execute
                fillInfo = stitchView.fillWorkInfo(ProgressRecord())
                val dataId = repository.saveWorkData(workData)
                fillInfo!!.dataId = dataId
                fillInfo!!.fillBitmap = filesDir.absolutePath + File.separator + "fill_bitmap" + File.separator + currentTime
                fillInfo!!.picId = mPicture!!.id!!
                fillInfo!!.lastUpdateTime = currentTime
                fillInfo!!.useTime = System.currentTimeMillis() - resumeTime + playTime
                playTime = 0
                resumeTime = System.currentTimeMillis()
                when(msgWhat) {
                    4 -> {
                        fillInfo!!.markAdRemoved()
                    }
                    // A progress-reward claim on a brand-new work can only be slot 0, so bit 1
                    // (value 2) is set.
                    24 -> {
                        fillInfo!!.removeAd = fillInfo!!.removeAd or (1 shl 1)
                    }
                }
                val workId = repository.insert(fillInfo!!)
                fillInfo = repository.getWork(workId)!!
                mWork = fillInfo
                mWorkData = repository.getWorkData(dataId)!!
                addSendExtra("wid", true, longValue = workId)
                addSendExtra("pid", true, longValue = mPicture!!.id)
            }
            addSendFlag(1024, true)
            // Finish saves skip this because saveFinishImage has already written the bitmap and
            // updated the picture.
            if (msgWhat != FINISH_SAVE && msgWhat != FIRST_FINISH_SAVE) {
                mPicture!!.recentFill = fillInfo!!.fillBitmap
                PictureRepository().update(mPicture!!)//保存作品和涂色数据的同时，修改图片记录
                FileHelper.saveBitmapPng(stitchView.preBitmap, File(fillInfo!!.fillBitmap))
            }
            stitchView.saved = true
            changed = true
            // Clears the image cache entry for the fill bitmap so other screens load the new
            // image.
            ImageLoader.invalidate(mWork!!.fillBitmap)
            if (msgWhat == BACK_SAVE || msgWhat == FIRST_FINISH_SAVE || msgWhat == SWITCH_SAVE) {
                val param = HashMap<String, Any>()
                param["time_cost"] = (mWork?.useTime ?: 0L) / 1000
                val score = stitchView.totalCount - stitchView.remainCount
                param["score"] = score
                param["progre_rate"] = (score / stitchView.totalCount.toDouble())

                when (msgWhat) {
                    BACK_SAVE -> {
                        mHandler.sendEmptyMessage(AFTER_BACK_SAVE)
                        EwEventSDK.eventTracker().logEvent(this, "progre_exit", param)
                    }
                    FIRST_FINISH_SAVE -> {
                        mHandler.sendEmptyMessage(AFTER_FIRST_FINISH_SAVE)
                        EwEventSDK.eventTracker().logEvent(this, "progre_completed", param)
                    }
                    SWITCH_SAVE -> {
                        mHandler.sendEmptyMessage(AFTER_SWITCH_SAVE)
                        EwEventSDK.eventTracker().logEvent(this, "progre_exit", param)
                    }
                }
            } else if(msgWhat == PROGRESS_REWARD_SAVE) {
                state.removeFlag(STATE_TIPPED_PROGRESS_REWARD)
                if(checkProgressTip() != null) {
                    state.addFlag(STATE_TIP_FEW_SECONDS)
                    if(RewardVideo.AUTO_CHECK_POPUP_COINS.hasVideo()) {
                        state.addFlag(STATE_WAIT_TIP_MESSAGE)
                        mHandler.sendEmptyMessageDelayed(TIP_PROGRESS_REWARD, 500)
                    } else {
                        state.addFlag(STATE_TIP_PROGRESS_REWARD)
                    }
                }
            } else if(msgWhat == USER_SAVE) {
                mHandler.sendEmptyMessage(AFTER_USER_SAVE)
            } else if(msgWhat == NOAD_SAVE) {
                mHandler.sendEmptyMessage(AFTER_NOAD_SAVE)
            }
        })
    }

    // Writes the finished image and updates the picture. A gallery record with its own copy is
    // added only if none exists for this picture, and a broadcast carries the new id. needToast
    // picks between FIRST_FINISH_SAVE and FINISH_SAVE.
    private fun saveFinishImage(needToast: Boolean) {
        ImageTaskExecutor.execute({
            val fillBitmap = mWork?.fillBitmap ?: return@execute
            FileHelper.saveBitmapPng(stitchView.preBitmap, File(fillBitmap))
            mPicture!!.recentFill = fillBitmap//保存作品和涂色数据的同时，修改图片记录
            PictureRepository().update(mPicture!!)

            val repo = GalleryRepository()
            if(repo.findByPicId(mPicture!!.id!!) == null) {
                val gallery = File(filesDir, "gallery")
                if(!gallery.exists()) {
                    gallery.mkdir()
                }
                val newPic = File(gallery, "${System.currentTimeMillis()}.png")
                FileUtils.copyFile(fillBitmap, newPic.absolutePath)
                val record = PictureRecord().apply {
                    width = mPicture!!.width
                    height = mPicture!!.height
                    shared = mPicture!!.shared
                    picId = mPicture!!.id!!
                    path = newPic.absolutePath
                }
                val id = repo.insert(record)
                val intent = Intent().apply {
                    action = "cross.stitch.03.update_gallery"
                    putExtra("gid", id)
                }
                sendBroadcast(intent)
            }
            save(if (needToast) FIRST_FINISH_SAVE else FINISH_SAVE)
        })
    }

    // Writes the current tip data and a preview PNG to a "CrossStitch" folder in external storage;
    // without tip data nothing is written.
    fun saveTipData() {
        ImageTaskExecutor.execute({
            val tipData = stitchView.tipData ?: return@execute
            val separator = File.separator
            val dir = File(Environment.getExternalStorageDirectory().absolutePath + separator + "CrossStitch")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            FileHelper.writeObject(tipData, Environment.getExternalStorageDirectory().absolutePath + separator + "CrossStitch" + separator + "tipData")
            FileHelper.saveBitmapPng(stitchView.preBitmap, File(dir, "tip_img.png"))
        })
    }

    override fun onFinish() {
        // A work already finished only refreshes its image and saves with FINISH_SAVE.
        if(mWork != null && mWork!!.finished == 1) {
            saveFinishImage(false);
            return
        }
        if(state.hasState(STATE_TUTORIAL)) {
            // A tutorial without save rights is marked finished in memory with its time folded in,
            // and the finish dialog opens instead of saving.
            if(state.noState(STATE_TUTORIAL_CAN_SAVE)) {
                mWork?.finished = 1
                mWork?.let {
                    it.useTime = it.useTime + System.currentTimeMillis() - resumeTime + playTime
                }
                playTime = 0L
                resumeTime = System.currentTimeMillis()
                TutorialFinishDialog(this).apply {
                    listener = this@StitchActivity
                }.show()
                return
            } else {
                state.addFlag(STATE_WAIT_BACK_FROM_SHORE)
            }
        } else {
            // Minutes for tracking come from stored useTime before this session is added. Only
            // without a work does it use this session's time: 600000 ms gives 10.
            val time = ((mWork?.useTime ?: (System.currentTimeMillis() + 0L - resumeTime + playTime)) / 60000).toInt()
            val total = stitchView.totalCount
            CSEventHelper.trackPictureFinished(mPicture!!, time, total)
        }
        mWork?.let {
            it.finished = 1
            it.useTime = it.useTime + System.currentTimeMillis() - resumeTime + playTime
        }
        playTime = 0L
        resumeTime = System.currentTimeMillis()
        // Reuses the shared progress dialog or creates and stores one, so onStop and
        // AFTER_FIRST_FINISH_SAVE can dismiss it.
        val loading = dialog ?: ProgressDialog(this).apply {
            dialog = this
            setCanceledOnTouchOutside(false)
        }
        loading.setMessage(getString(R.string.saving))
        loading.show()
        clearTimer()
        saveFinishImage(true)
    }

    override fun onResume() {
        super.onResume()
        val dialog = findViewById<View>(R.id.custom_dialog_view)
        // An open custom dialog restarts its media and returns before resumeTime and isRunning are
        // updated.
        if(dialog != null) {
            when (dialog) {
                is CrossStitchDialog -> {
                    dialog.replay()
                    return
                }
                is TutorialDialog -> {
                    dialog.playVideo()
                    return
                }
            }
        }
        resumeTime = System.currentTimeMillis()
        isRunning = true
    }

    override fun onPause() {
        super.onPause()
        // Banks the elapsed segment into playTime unless the work is finished.
        if(mWork?.finished ?: 0 == 0) {
            playTime += System.currentTimeMillis() - resumeTime
            resumeTime = System.currentTimeMillis()
        }
        clearTimer()
        isRunning = false
    }

    override fun onStop() {
        super.onStop()
        // Unsaved progress is auto-saved whenever the screen leaves view.
        if (!stitchView.saved) {
            save(AUTO_SAVE)
        }
        val dialog = this.dialog
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    // SHOW_INTERSTITIAL shows the wait dialog only while this is true (between onResume and
    // onPause).
    private var isRunning: Boolean = false

    override fun onProgressChange(progress: Int) {
        // When the reported value reaches nextRewardDivider and no tip is pending or shown, a tip
        // is raised. STATE_TIP_FEW_SECONDS is cleared so this tip stays visible rather than hiding
        // after 5 s.
        if(progress <= nextRewardDivider && !state.hasFlag(STATE_WAIT_TIP_MESSAGE + STATE_TIPPED_PROGRESS_REWARD + STATE_TIP_PROGRESS_REWARD)) {
            state.removeFlag(STATE_TIP_FEW_SECONDS)
            if(RewardVideo.AUTO_CHECK_POPUP_COINS.hasVideo()) {
                state.addFlag(STATE_WAIT_TIP_MESSAGE)
                mHandler.sendEmptyMessage(TIP_PROGRESS_REWARD)
            } else {
                state.addFlag(STATE_TIP_PROGRESS_REWARD)
            }
        }
    }

    // Stops the interstitial countdown before a reward video plays.
    override fun readyShowVideo(): Boolean {
        clearTimer()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listeners registered in onCreate and cancels delayed messages that would
        // touch views, then frees the canvas bitmaps.
        videoBarHelper.unregisterAdListeners()
        mHandler.removeMessages(CANCEL_TIP_PROGRESS_REWARD)
        mHandler.removeMessages(SHOW_INTERSTITIAL)
        AdManager.closeNotifier.removeListener(this)
        AdManager.loadNotifier.removeListener(this)
        AppSettings.letterNumber.removeListener(this)
        mAdNotifierBanner.hide()
        stitchView.releaseBitmaps()
    }

    fun hideMistake() {
        if (mistakeText.visibility == View.VISIBLE) {
            showHideAnimator(mistakeText, false)
        }
    }

    fun hideRemain() {
        if (remainText.visibility == View.VISIBLE) {
            showHideAnimator(remainText, false)
        }
    }

    override fun onUpdateError(error: Int) {
        // A negative count also turns off error display on the canvas. Zero or less hides the
        // badge and deactivates unpick-all.
        if (error <= 0) {
            if (error < 0) {
                stitchView.errorVisible = false
            }
            hideMistake()
            if (unpickAllView.isActivated) {
                unpickAllView.isActivated = false
            }
        } else {
            if (!unpickAllView.isActivated) {
                unpickAllView.isActivated = true
            }
            // The badge slides in only if the canvas allows tips; the text is updated even while
            // it is hidden.
            if (mistakeText.visibility != View.VISIBLE) {
                if (stitchView.canShowTips()) {
                    showHideAnimator(mistakeText, true)
                    unpickView!!.isEnabled = true
                }
            }
            mistakeText.text = String.format(getString(R.string.cross_stitch_mistake), error)
        }
    }

    override fun onUpdateRemain(remain: Int) {
        // This badge covers 1 to 100 cells left, while onZoomStateChange and INIT_RECYCLER_VIEW
        // show it only for 1 to 99. It never slides in while errors exist.
        if(remain > 100) {
            hideRemain()
        } else if (remain == 0) {
            hideRemain()
        } else {
            if (remainText.visibility != View.VISIBLE) {
                if (stitchView.canShowTips()) {
                    if(stitchView.errorCount <= 0) {
                        showHideAnimator(remainText, true)
                    }
                }
            }
            remainText.text = String.format(getString(R.string.cross_stitch_remain), remain)
        }
    }
    
    private fun showCrossStitchDialog(type: Int) {
        // Only one custom dialog at a time. Type 2 shows the error count; type 1 needs a selected,
        // unshielded piece from index 1 on, else it returns without showing; other types are
        // passed through.
        if(findViewById<View>(R.id.custom_dialog_view) != null) return
        dialogType = type
        val dialog = CrossStitchDialog(this, findViewById(R.id.root))
        when (type) {
            2 -> {
                dialog.setUnpickNum(stitchView.errorCount)
            }
            1 -> {
                var canProtect = false
                var size = pieces.size
                for (i in 1 until size) {//跳过白色
                    val piece = pieces[i]
                    if (piece.isSelected) {
                        if(!piece.isProtect) {
                            dialog.setProtectChar(StitchView.symbols()[i])
                            canProtect = true
                        }
                        break
                    }
                }
                if(!canProtect) return
            }
            else -> {
                dialog.setDialogType(type)
            }
        }
        // Show and dismiss callbacks feed the play-time accounting in onShow and onDismiss.
        dialog.addOnShowListener(this)
        dialog.addOnDismissListener(this)
        dialog.setListener(this)
        dialog.show()
        clearTimer()
    }

    private fun showHideAnimator(view: View, show: Boolean) {
        // Slides between -bottom (just above its top edge) and 0. StitchMistakeAnimListener
        // handles what happens at the start and end.
        val translationY = (-view.bottom).toFloat()
        val animator = ObjectAnimator.ofFloat(view, "translationY", if (show) translationY else 0f, if (show) 0f else translationY)
        animator.interpolator = DecelerateInterpolator()
        animator.addListener(StitchMistakeAnimListener(view, show, this))
        animator.start()
    }
}
