/*
 * Lets the user choose between number and letter display. The label order and the first selection
 * depend on a.a(recordState, 4096L) and on the value stored in AppSettings.letterNumber. Each tap
 * on an option changes only the pending choice in letterNUmber and img's selected state. Only Done
 * writes that choice back through AppSettings.letterNumber.g and closes the dialog.
 */
package com.evnelia.app.cross.stitch.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.kotlin.AppSettings
import com.ixtafen.sp_state_notifier.flag.a

class NumberLetterChooseDialog(context: Context) : BaseAlertDialog(context), View.OnClickListener {
    /**
     * Pending choice. It starts from the stored setting and is saved only when Done is pressed.
     */
    private var letterNUmber: Boolean
    private val choose1: TextView
    private val choose2: TextView
    private val img: View

    init {
        this.letterNUmber = AppSettings.letterNumber.f()
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_number_letter_choose, null)
        this.choose1 = view.findViewById<TextView>(R.id.choose1)
        this.choose2 = view.findViewById<TextView>(R.id.choose2)
        this.img = view.findViewById<View>(R.id.img)
        val recordState = AppSettings.recordState
        // The order of the two options depends on flag 4096 of the record state
        if (a.a(recordState, 4096L)) {
            this.choose1.setText(R.string.number_letter_choose_number)
            this.choose2.setText(R.string.number_letter_choose_letter)
        } else {
            this.choose1.setText(R.string.number_letter_choose_letter)
            this.choose2.setText(R.string.number_letter_choose_number)
        }
        // The second option starts selected when the a.a result equals the stored value. For
        // example, a.a true with the stored value true selects choose2, and with the stored value
        // false selects choose1.
        if (a.a(AppSettings.recordState, 4096L) == this.letterNUmber) {
            this.choose2.setSelected(true)
        } else {
            this.choose1.setSelected(true)
        }
        this.choose1.setOnClickListener(this)
        this.choose2.setOnClickListener(this)
        view.findViewById<View>(R.id.done).setOnClickListener(this)
        setContentView(view)
    }

    override fun onClick(view: View?) {
        val id: Int? = view?.getId()
        // A null view or an unknown id matches no branch, so nothing changes.
        if (id != null && id == R.id.choose1) {
            // Tapping the option that is already selected does nothing, so the pending value is
            // computed only when the choice really changes.
            if (!this.choose1.isSelected()) {
                this.choose1.setSelected(true)
                this.choose2.setSelected(false)
                // choose1 takes its value from a.b and choose2 from a.a, both with the same
                // arguments, and img's selected state is kept as the inverse of the pending value.
                val state = a.b(AppSettings.recordState, 4096L)
                this.letterNUmber = state
                this.img.setSelected(!state)
            }
        } else if (id != null && id == R.id.choose2) {
            if (!this.choose2.isSelected()) {
                this.choose1.setSelected(false)
                this.choose2.setSelected(true)
                this.letterNUmber = a.a(AppSettings.recordState, 4096L)
                this.img.setSelected(!this.letterNUmber)
            }
        } else if (id != null && id == R.id.done) {
            // Only this branch saves the choice. Closing the dialog in any other way leaves the
            // stored setting unchanged.
            AppSettings.letterNumber.g(this.letterNUmber)
            dismiss()
        }
    }
}
