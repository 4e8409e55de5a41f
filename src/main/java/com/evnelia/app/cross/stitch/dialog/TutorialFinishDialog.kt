/*
 * Ends the tutorial with a dialog that the user can't cancel. In single-button mode only confirm
 * is wired, and it sends code 33. With singleButton false, the message and confirm label change
 * and an underlined cancel button appears, sending code 34. Either button notifies the listener
 * and then dismisses the dialog that show() stored. show() also blocks touches outside the dialog
 * and every key event, so the buttons are the only way out.
 */
package com.evnelia.app.cross.stitch.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.ad.DialogListener

class TutorialFinishDialog(context: Context, singleButton: Boolean = true) :
    AlertDialog.Builder(context), View.OnClickListener {
    private var mDialog: AlertDialog? = null
    var listener: DialogListener? = null

    init {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_tutorial_finish, null, false)
        val confirm = view.findViewById<TextView>(R.id.confirm)
        confirm.setOnClickListener(this)
        // The cancel view is wired and made visible only here, so in single-button mode it sends
        // no code.
        if (!singleButton) {
            view.findViewById<TextView>(R.id.msg).setText(R.string.tutorial_finish_message_2)
            confirm.setText(R.string.tutorial_finish_switch_to_new)
            val cancel = view.findViewById<TextView>(R.id.cancel)
            cancel.setText(R.string.tutorial_finish_back_to_old)
            cancel.setOnClickListener(this)
            // Underlined text
            cancel.getPaint().setFlags(8)
            cancel.setVisibility(View.VISIBLE)
        }
        // Only stops cancellation through back. The touch and key blocking is added in show() on
        // the created dialog.
        setCancelable(false)
        setView(view)
    }

    override fun onClick(view: View?) {
        val id: Int? = view?.getId()
        // 33 means confirm and 34 means cancel. Any other view sends nothing but still closes the
        // dialog.
        if (id != null && id == R.id.confirm) {
            this.listener?.onDialogButtonClick(33)
        } else if (id != null && id == R.id.cancel) {
            this.listener?.onDialogButtonClick(34)
        }
        this.mDialog?.dismiss()
    }

    /**
     * super.show() both creates and shows the dialog, so these settings are applied to a dialog
     * that is already visible.
     */
    override fun show(): AlertDialog {
        val dialog = super.show()
        dialog.setCanceledOnTouchOutside(false)
        // Consume every key event so the dialog cannot be closed with back
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { _, _, _ -> true })
        this.mDialog = dialog
        return dialog
    }
}
