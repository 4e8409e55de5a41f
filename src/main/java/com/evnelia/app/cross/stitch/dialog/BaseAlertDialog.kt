/*
 * Base for builder-style dialogs: subclasses supply a view through setContentView, and show()
 * creates the AlertDialog, keeps it in mDialog and then calls the changeButtonState hook.
 * dismiss() and button callbacks through call() depend on that stored dialog and on an optional
 * DialogListener.
 */
package com.evnelia.app.cross.stitch.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.evnelia.app.cross.stitch.ad.DialogListener

open class BaseAlertDialog(context: Context) : AlertDialog.Builder(context),
    DialogInterface.OnClickListener {
    protected var layoutInflater: LayoutInflater
    protected var mClickListener: DialogListener? = null
    protected var mDialog: AlertDialog? = null

    init {
        this.layoutInflater = LayoutInflater.from(context)
    }

    /**
     * Forwards the code to the listener; without a listener the call does nothing.
     */
    fun call(i: Int) {
        if (this.mClickListener != null) {
            this.mClickListener!!.onDialogButtonClick(i)
        }
    }

    open fun changeButtonState(dialog: AlertDialog) {}

    /**
     * Acts only on a dialog created by this class's show() that is still showing; otherwise it
     * does nothing.
     */
    fun dismiss() {
        if (this.mDialog != null && this.mDialog!!.isShowing()) {
            this.mDialog!!.dismiss()
        }
    }

    override fun onClick(dialogInterface: DialogInterface?, i: Int) {}

    protected fun setContentView(view: View) {
        setView(view)
    }

    fun setOnClickListener(clickListener: DialogListener?): BaseAlertDialog {
        this.mClickListener = clickListener
        return this
    }

    /**
     * changeButtonState runs after show(), so a subclass can change the dialog's views once they
     * exist.
     */
    override fun show(): AlertDialog {
        this.mDialog = create()
        this.mDialog!!.show()
        changeButtonState(this.mDialog!!)
        return this.mDialog!!
    }
}
