/*
 * Builds a privacy-policy dialog whose accept and disagree buttons are handled by the nested
 * Builder. Creating a Builder constructs the dialog at once and installs the click handler.
 * setDialogStyle must come before create, because create calls setupContent, which reads style to
 * pick the layout and message. setupContent inflates the view, turns the HTML message into text
 * with SafeURLSpan links, and places the disagree button according to remote config. Accepting
 * records a flag and notifies state listeners; disagreeing exits, shows a tip or opens a
 * confirmation dialog, depending on remote config and style.
 */
package com.ixtafen.policy.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.event.EwEventSDK
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.EwPolicySDK.DisagreeAction
import com.ixtafen.policy.EwPolicySDK.DisagreeState
import com.creative.cross.stitch.relaxing.game.cn.R
import com.ixtafen.policy.callback.DialogClickListener
import com.ixtafen.policy.callback.PolicyCallback
import com.ixtafen.policy.state.PolicyStateStore
import com.ixtafen.policy.util.PolicyStateRepository
import com.ixtafen.policy.util.SafeURLSpan
import com.ixtafen.policy.util.Toaster

class PrivatePolicyDialog private constructor(context: Context) : BaseDialog(context) {

    /**
     * Style 1 selects the first layout and message; any other value selects the gp variants and
     * turns a toast disagree action into a dialog.
     */
    private var style: Int = EwPolicySDK.getDialogStyle()
    /**
     * Starts as OnLineCtrl and is not changed here, so applyDisagreeLayout takes the button
     * position from remote config.
     */
    private var disagreeState: DisagreeState = DisagreeState.OnLineCtrl
    /**
     * Is attached to the buttons only inside setupContent, so it must be set before that runs;
     * Builder's init does this.
     */
    private var clickListener: View.OnClickListener? = null

    @SuppressLint("InflateParams")
    private fun setupContent() {
        val layoutId = (if (style == 1) R.layout.ew_policy_dialog_private_policy else R.layout.ew_policy_dialog_private_policy_gp)
        val msg = if (style == 1) R.string.ew_policy_private_policy_msg else R.string.ew_policy_pp_footer
        val contentView = LayoutInflater.from(context).inflate(layoutId, null)
        val okButton = contentView.findViewById<View>(R.id.ew_policy_accept)
        val cancelButton = contentView.findViewById<View>(R.id.ew_policy_disagree)
        okButton?.setOnClickListener(clickListener)
        cancelButton?.setOnClickListener(clickListener)
        // Outside touches do not cancel the dialog, and consumeKey takes every key, so the dialog
        // closes only through its buttons.
        setCanceledOnTouchOutside(false)
        setOnKeyListener(this::consumeKey)
        applyContentView(contentView)
        contentView.findViewById<TextView>(R.id.ew_policy_private_policy_msg).run {
            movementMethod = LinkMovementMethod.getInstance()
            val htmlText = context.resources.getString(msg)
                    .replace("ew://company.example".toRegex(), "ew://" + context.packageName)
            // The cast relies on Html.fromHtml returning a SpannableStringBuilder, whose spans can
            // then be swapped in place.
            val builder = toSpannedText(htmlText) as SpannableStringBuilder
            builder.getSpans(0, builder.length, URLSpan::class.java)
                    .forEach {
                        // Null entries are skipped; every URLSpan is replaced by a SafeURLSpan
                        // over the same text.
                        replaceUrlSpan(builder, it?: return@forEach)
                    }
            text = builder
        }
        // Layout changes need both buttons; if either id is missing from the inflated layout, the
        // default arrangement stays.
        if (okButton != null && cancelButton != null) {
            this.applyDisagreeLayout(okButton, cancelButton, disagreeState)
        }
    }

    private fun toSpannedText( htmlText:String ) : CharSequence {
        val spanned : Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            @Suppress("DEPRECATION") Html.fromHtml(htmlText);
        }
        return spanned;
    }

    private fun replaceUrlSpan( builder:SpannableStringBuilder, span:URLSpan ) {
        val start = builder.getSpanStart(span)
        val end = builder.getSpanEnd(span)
        val flags = builder.getSpanFlags(span)
        // The new span takes the old start, end and flags, so the link keeps its range and
        // behavior once the old span is removed.
        builder.setSpan(SafeURLSpan(span.url), start, end, flags)
        builder.removeSpan(span)
    }

    private fun applyDisagreeLayout(okButton: View, cancelButton: View, initialState: DisagreeState) {
        var state = initialState
        // The remote value defaults to OnBottom's code; a code that matches no state other than
        // OnLineCtrl falls back to OnLeft, so an unknown code such as 99 gives OnLeft.
        if (state == DisagreeState.OnLineCtrl) {
            val stateCode = EwConfigSDK.getRemoteConfig()
                    .getIntValue("ew_policy_disagree_state", DisagreeState.OnBottom.no_)
            state = DisagreeState.values().firstOrNull { it.no_ == stateCode && it != DisagreeState.OnLineCtrl }
                    ?: DisagreeState.OnLeft
        }
        // Only OnLeft and Invisible change the views; any other resolved state, such as OnBottom,
        // keeps the layout as inflated.
        when (state) {
            DisagreeState.OnLeft -> processStateOnLeft(okButton, cancelButton)
            DisagreeState.Invisible -> processStateInvisibleOf(cancelButton)
            else -> {
            }
        }
    }

    /**
     * Places the disagree button left of accept in a horizontal chain, with weights giving accept
     * two thirds of the width and disagree one third.
     */
    private fun processStateOnLeft(okButton: View, cancelButton: View) {
        val okParams = okButton.layoutParams as ConstraintLayout.LayoutParams
        val cancelParams = cancelButton.layoutParams as ConstraintLayout.LayoutParams
        okParams.setMargins(0, 0, 0, 0)
        okParams.run {
            leftToLeft = ConstraintLayout.LayoutParams.UNSET
            leftToRight = R.id.ew_policy_disagree
            horizontalWeight = 2f
        }
        okButton.layoutParams = okParams
        cancelParams.run {
            // A width of zero lets horizontalWeight set the size within the chain.
            width = 0
            topToBottom = ConstraintLayout.LayoutParams.UNSET
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            rightToRight = ConstraintLayout.LayoutParams.UNSET
            rightToLeft = R.id.ew_policy_accept
            horizontalWeight = 1f
            horizontalChainStyle = ConstraintLayout.LayoutParams.CHAIN_SPREAD
            // This is a 12 dp gap before the accept button, converted to pixels; at density 3.0 it
            // is 36 px.
            setMargins(
                    0, 0, (12 * context.resources.displayMetrics.density).toInt(), 0)
        }

        cancelButton.layoutParams = cancelParams
        cancelButton.setBackgroundResource(R.drawable.ew_policy_btn_cancel)
    }

    private fun processStateInvisibleOf(cancelButton: View) {
        // GONE also removes the button's space, leaving accept as the only way to close the
        // dialog.
        cancelButton.visibility = View.GONE
    }

    /**
     * Returning true claims each key event, back included.
     */
    private fun consumeKey(di: DialogInterface, i: Int, event: KeyEvent): Boolean {
        return true
    }
    /**
     * Owns the single dialog instance and its callbacks. The listener is read at click time, so it
     * may be set after create.
     */
    class Builder(private val context: Context) {

        private val policyStore = PolicyStateStore(context, "policy_state")
        private var disagreeAction: DisagreeAction = DisagreeAction.OnLineCtrl
        private val dialog = PrivatePolicyDialog(context)
        private var listener: PolicyCallback? = null
        /**
         * Time of the last disagree tap that showed the exit tip; 0 means none yet.
         */
        private var lastBackPressTime = 0L

        init {
            dialog.clickListener = View.OnClickListener(this::handleClick)
        }

        /**
         * Every branch that does not return early ends by dismissing the dialog, including after
         * onAccept, onExit or opening the exit dialog.
         */
        private fun handleClick(view: View?) {
            when (view?.id) {
                R.id.ew_policy_accept -> {
                    EwEventSDK.getEventLogger().logEvent(context, "button_click", mapOf("button_id" to "privacy_confirm"))
                    // Records flag 1L, then pushes the store through the state notifier so its
                    // listeners see the change before onAccept runs.
                    policyStore.addFlag(1L)
                    PolicyStateRepository.getStateNotifier().update(policyStore)
                    listener?.onAccept()

                }
                R.id.ew_policy_disagree -> {
                    var disagreeAction = this.disagreeAction
                    // Resolved like the layout: the remote code defaults to ShowDialog, and an
                    // unmatched code also gives ShowDialog.
                    if (disagreeAction == DisagreeAction.OnLineCtrl) {
                        val actionCode: Int = EwConfigSDK.getRemoteConfig().getIntValue(
                                "ew_policy_disagree_action", DisagreeAction.ShowDialog.no_)
                        disagreeAction = DisagreeAction.values().firstOrNull { it.no_ == actionCode && it != DisagreeAction.OnLineCtrl }
                                ?: DisagreeAction.ShowDialog
                    }
                    // The tap-twice flow is kept for style 1; other styles get the confirmation
                    // dialog instead.
                    if (dialog.style != 1 && disagreeAction == DisagreeAction.ShowToast) {
                        disagreeAction = DisagreeAction.ShowDialog
                    }
                    when (disagreeAction) {
                        DisagreeAction.ShowDialog -> showExitDialog(context)
                        DisagreeAction.Exit -> listener?.onExit()
                        DisagreeAction.ShowToast -> {
                            val newTimeMillis = System.currentTimeMillis()
                            val space = newTimeMillis - lastBackPressTime
                            // a second tap within 400..2000 ms exits, otherwise only the tip is shown
                            if (space in 400..2000) {
                                listener?.onExit()
                            } else {
                                // Taps under 400 ms after the tip neither exit nor re-show it, and
                                // keep the stored time. For example: tip at 0 ms, a tap at 200 ms
                                // is ignored, a tap at 1000 ms exits, and a tap at 2500 ms shows
                                // the tip again.
                                if (lastBackPressTime == 0L || space > 2000) {
                                    lastBackPressTime = newTimeMillis
                                    Toaster.show(context, R.string.ew_policy_exit_policy_tip)
                                }
                                // Returning here skips dismiss, so the policy dialog stays open
                                // while the tip shows.
                                return
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
            dialog.dismiss()
        }

        /**
         * The exit dialog shares this dialog's style. Its back button re-shows the dismissed
         * policy dialog, and its exit button calls onExit.
         */
        private fun showExitDialog(context: Context) {
            val dialogBuilder = ExitConfirmDialog.ConfirmDialogBuilder(context)
            dialogBuilder.setClickListener(object : DialogClickListener {
                override fun onClick(view: View?): Boolean {
                    when (view?.id) {
                        R.id.ew_policy_exit -> listener?.onExit()
                        R.id.ew_policy_back -> dialog.show()
                    }
                    return true
                }
            })

            dialogBuilder.setStyle(dialog.style)
            val exitDialog = dialogBuilder.create()
            exitDialog.show()
        }

        /**
         * Builds the content with the current style, logs a popup event and returns the Builder's
         * one dialog instance.
         */
        fun create(): PrivatePolicyDialog {
            dialog.setupContent()
            var flags = "non_first_time"
            // flags becomes first_time only when runIfFlagUnset runs the block for flag 8L;
            // otherwise the event is tagged non_first_time.
            policyStore.runIfFlagUnset(8L) {
                flags = "first_time"
                true
            }
            EwEventSDK.getEventLogger().logEvent(context, "popup_window", hashMapOf("popup_id" to "privacy",
                    "flags" to flags))
            return dialog

        }

        fun setListener(listener: PolicyCallback): Builder {
            this.listener = listener
            return this
        }

        fun setDialogStyle(style: Int): Builder {
            // This has an effect on layout only if called before create. Style is also read at
            // click time for the toast fallback and the exit dialog.
            dialog.style = style
            return this
        }

        fun show2() {
            create().show()
        }

    }

}
