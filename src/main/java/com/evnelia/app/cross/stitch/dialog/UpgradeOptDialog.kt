/*
 * Offers an upgrade with confirm and cancel buttons. showThanks only changes the cancel label.
 * Confirm sends code 36 to the listener. Both buttons dismiss the dialog stored by show().
 */
package com.evnelia.app.cross.stitch.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.ad.DialogListener

class UpgradeOptDialog(context: Context, showThanks: Boolean = false) :
    AlertDialog.Builder(context), View.OnClickListener {
    private var mDialog: AlertDialog? = null
    var listener: DialogListener? = null

    init {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_upgrade_opt, null, false)
        view.findViewById<View>(R.id.confirm).setOnClickListener(this)
        val cancel = view.findViewById<TextView>(R.id.cancel)
        if (showThanks) {
            cancel.setText(R.string.upgrade_opt_thanks)
        }
        cancel.setOnClickListener(this)
        // Underlined text
        cancel.getPaint().setFlags(8)
        setView(view)
    }

    override fun onClick(view: View?) {
        // Only confirm notifies the listener, so cancel simply closes the dialog and sends no
        // code.
        if (view != null && view.id == R.id.confirm) {
            this.listener?.onDialogButtonClick(36)
        }
        // mDialog is null unless the dialog was opened through this show(), and then clicks don't
        // close it.
        this.mDialog?.dismiss()
    }

    /**
     * Stores the dialog returned by super.show() so onClick can dismiss it.
     */
    override fun show(): AlertDialog {
        val dialog = super.show()
        this.mDialog = dialog
        return dialog
    }
}
