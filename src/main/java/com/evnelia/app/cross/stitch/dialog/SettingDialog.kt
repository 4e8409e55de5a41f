/*
 * Shows a bottom-sheet settings panel whose switches read and flip flags in AppSettings, and whose
 * extra rows can report choices back through a DialogListener. The constructor routes clicks to
 * this class. It uses useBonus and DebugConfig.level() to decide which extra rows are active,
 * syncs each switch from its stored value, and subscribes to AppSettings.letterNumber. The dismiss
 * listener installed in the constructor unsubscribes again and forwards to whatever listener a
 * caller set, so each dialog stays subscribed until it is dismissed.
 */
package com.evnelia.app.cross.stitch.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.ad.DialogListener
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import com.ixtafen.notifier.OnValueChangeListener
import com.ixtafen.util.DebugConfig

class SettingDialog(context: Context, useBonus: Boolean) : Dialog(context, R.style.BottomDialog), View.OnClickListener, OnValueChangeListener<Boolean> {
    /**
     * The caller's dismiss listener, stored by the overridden setOnDismissListener and invoked
     * from onDialogDismissed.
     */
    private var dismissListener: DialogInterface.OnDismissListener? = null
    private val numberImage: View
    private val numberDesc: TextView
    private val singleTitle: TextView
    private val singleDesc: TextView
    private val vibrateSwitch: SwitchCompat
    private val lensSwitch: SwitchCompat
    private val singleSwitch: SwitchCompat
    /**
     * Receives codes 31 and 32 from the tutorial and one-tap rows; when none is set, those rows
     * only close the dialog.
     */
    private var callback: DialogListener? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_setting, null, false)
        val settingVibrate = view.findViewById<View>(R.id.setting_vibrate)
        val tutorialView: View = view.findViewById(R.id.setting_tutorial)

        view.findViewById<View>(R.id.close).setOnClickListener(this)
        view.findViewById<View>(R.id.setting_single).setOnClickListener(this)
        view.findViewById<View>(R.id.setting_lens).setOnClickListener(this)
        view.findViewById<View>(R.id.setting_number).setOnClickListener(this)
        settingVibrate.setOnClickListener(this)

        val useOneTap = view.findViewById<CardView>(R.id.switch_opt)
        // Only with useBonus do the tutorial and one-tap rows get a click listener; otherwise
        // their clicks never reach onClick.
        if (useBonus) {
            tutorialView.setOnClickListener(this)

            // In both branches the one-tap card is shown only when DebugConfig.level() is below
            // 43.
            if (DebugConfig.level() < 43) {
                useOneTap.setOnClickListener(this)
                useOneTap.visibility = View.VISIBLE
            } else {
                useOneTap.visibility = View.GONE
            }
        } else {
            val SDK_INT = Build.VERSION.SDK_INT
            var color: Int
            // getColor(int, Theme) exists only from API 23, so older devices fall back to the
            // deprecated single-argument form.
            if (SDK_INT < Build.VERSION_CODES.M) {
                @Suppress("DEPRECATION")
                color = context.getResources().getColor(R.color.disable_color)
            } else {
                color = context.getResources().getColor(R.color.disable_color, context.getTheme())
            }

            if (DebugConfig.level() < 43) {
                useOneTap.isEnabled = false
                useOneTap.setCardBackgroundColor(color)
                useOneTap.visibility = View.VISIBLE
            } else {
                useOneTap.visibility = View.GONE
            }
            tutorialView.isEnabled = false
        }

        // In simple operation mode the vibrate row is hidden, though its switch is still synced
        // below.
        if (AppSettings.simpleOptMode.get() as Boolean) {
            settingVibrate.visibility = View.GONE
        } else {
            settingVibrate.visibility = View.VISIBLE
        }

        numberImage = view.findViewById<View>(R.id.number_img)
        numberDesc = view.findViewById(R.id.number_desc)
        singleTitle = view.findViewById(R.id.single_title)
        singleDesc = view.findViewById(R.id.single_desc)

        vibrateSwitch = view.findViewById(R.id.switch_vibrate)
        lensSwitch = view.findViewById(R.id.switch_lens)
        singleSwitch = view.findViewById(R.id.switch_single)


        vibrateSwitch.isChecked = AppSettings.vibrateSwitch.get() as Boolean
        lensSwitch.isChecked = AppSettings.lensSwitch.get() as Boolean
        singleSwitch.isChecked = AppSettings.singlePointMode.get() as Boolean
        // Registered here and removed only in onDialogDismissed, so a dialog that is never
        // dismissed keeps receiving letterNumber changes.
        AppSettings.letterNumber.addListener(this)

        // super is required because the overridden setOnDismissListener only stores its argument;
        // this internal listener is the one the framework actually calls.
        super.setOnDismissListener({ onDialogDismissed(it) })
        setContentView(view)
        updateSingleText()
        // Initial sync of the number row; updateNumberImage ignores the value and tag passed here.
        updateNumberImage(AppSettings.letterNumber.value() as Boolean, this)
    }

    private fun onDialogDismissed(di: DialogInterface) {
        getDismissListener()?.onDismiss(di)
        AppSettings.letterNumber.removeListener(this)
    }

    private fun setFullscreen() {
        window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setFullscreen()
        super.onCreate(savedInstanceState)
    }

    private fun updateSingleText() {
        if (AppSettings.singlePointMode.get() as Boolean) {
            singleTitle.setText(R.string.setting_single_open)
            singleDesc.setText(R.string.setting_single_open_desc)
        } else {
            singleTitle.setText(R.string.setting_single_close)
            singleDesc.setText(R.string.setting_single_close_desc)
        }
    }

    /**
     * Callers therefore cannot replace the internal listener that unsubscribes from letterNumber;
     * theirs is only saved and called from onDialogDismissed.
     */
    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        this.dismissListener = listener
    }

    fun getDismissListener(): DialogInterface.OnDismissListener? {
        return dismissListener
    }

    /**
     * Gravity 80 is Gravity.BOTTOM, and setLayout(-1, -2) means match-parent width with
     * wrap-content height, giving a full-width sheet at the screen bottom with a 0.7 dim and the
     * bottomDialogWindowAnim style.
     */
    override fun show() {
        val window: Window? = getWindow()
        if (window != null) {
            window.decorView.setPadding(0, 0, 0, 0)
            window.setGravity(80)
            window.setLayout(-1, -2)
            val attributes = window.attributes
            if (attributes != null) {
                attributes.flags = attributes.flags and 2
                attributes.dimAmount = 0.7f
                attributes.windowAnimations = R.style.bottomDialogWindowAnim
                window.attributes = attributes
            }
        }
        super.show()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.close -> dismiss()
            // Each toggle flips the stored value and then reads it back, so the switch shows what
            // AppSettings holds after set.
            R.id.setting_single -> {
                AppSettings.singlePointMode.set(!(AppSettings.singlePointMode.get() as Boolean))
                singleSwitch.isChecked = AppSettings.singlePointMode.get() as Boolean
                updateSingleText()
            }
            R.id.setting_lens -> {
                AppSettings.lensSwitch.set(!(AppSettings.lensSwitch.get() as Boolean))
                lensSwitch.isChecked = AppSettings.lensSwitch.get() as Boolean
            }
            R.id.setting_vibrate -> {
                AppSettings.vibrateSwitch.set(!(AppSettings.vibrateSwitch.get() as Boolean))
                vibrateSwitch.isChecked = AppSettings.vibrateSwitch.get() as Boolean
            }
            // Opens a second dialog; any letterNumber change made while this dialog is registered
            // arrives through onValueChange.
            R.id.setting_number -> {
                val dialog = NumberLetterChooseDialog(context)
                dialog.show()
            }
            R.id.setting_tutorial -> {
                // The callback runs before dismiss, while this dialog is still showing.
                callback?.onDialogButtonClick(31)
                dismiss()
            }
            R.id.switch_opt -> {
                callback?.onDialogButtonClick(32)
                dismiss()
            }
        }
    }

    override fun onValueChange(value: Boolean, tag: Any, vararg extras: Any) {
        updateNumberImage(value, tag, *extras)
    }

    /**
     * Ignores its parameters and reads AppSettings.letterNumber directly. True shows the letter
     * text and leaves the image unselected; false shows the number text and marks the image
     * selected.
     */
    fun updateNumberImage(value: Boolean, tag: Any, vararg extras: Any) {
        numberImage.isSelected = !(AppSettings.letterNumber.value() as Boolean)
        if (AppSettings.letterNumber.value() as Boolean) {
            numberDesc.setText(R.string.number_letter_choose_letter)
        } else {
            numberDesc.setText(R.string.number_letter_choose_number)
        }
    }

    /**
     * Can be set any time after construction, because the callback is read only at click time.
     */
    fun setDialogListener(callback: DialogListener?) {
        this.callback = callback
    }
}
