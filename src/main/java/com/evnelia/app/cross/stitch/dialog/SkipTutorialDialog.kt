/*
 * Asks whether to skip the tutorial, with cancel and skip buttons. backToOld only changes the skip
 * label. Either button closes the dialog, and skip also sends code 35 to the listener.
 */
package com.evnelia.app.cross.stitch.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.ad.DialogListener

class SkipTutorialDialog(context: Context, backToOld: Boolean = false) :
    AlertDialog.Builder(context), View.OnClickListener {
    /**
     * Set only by show(). If the dialog is opened in another way it stays null, and the buttons
     * don't close it.
     */
    private var mDialog: AlertDialog? = null
    var listener: DialogListener? = null

    init {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_skip_tutorial, null, false)
        view.findViewById<View>(R.id.cancel).setOnClickListener(this)
        val skip = view.findViewById<TextView>(R.id.skip)
        if (backToOld) {
            skip.setText(R.string.skip_tutorial_back_to_old)
        }
        skip.setOnClickListener(this)
        // Underlined text
        skip.getPaint().setFlags(8)
        setView(view)
    }

    override fun onClick(view: View?) {
        val id: Int? = view?.getId()
        if (id != null && id == R.id.skip) {
            this.listener?.onDialogButtonClick(35)
        }
        // Runs for both buttons, after the listener has been notified of a skip.
        this.mDialog?.dismiss()
    }

    /**
     * Keeps the created dialog so onClick can dismiss it.
     */
    override fun show(): AlertDialog {
        val dialog = super.show()
        this.mDialog = dialog
        return dialog
    }
}
