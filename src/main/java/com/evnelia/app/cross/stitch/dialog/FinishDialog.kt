/*
 * Shows a finish dialog with the player's coin total and the amount added, each formatted by
 * FormatUtil.formatThousands. The confirm button closes it through BaseAlertDialog.dismiss.
 */
package com.evnelia.app.cross.stitch.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.creative.cross.stitch.relaxing.game.cn.R
import com.evnelia.app.cross.stitch.kotlin.Item
import com.evnelia.app.cross.stitch.util.FormatUtil

class FinishDialog(context: Context) : BaseAlertDialog(context) {
    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_finish, null)
        // The total is read once, when the dialog is built, so later coin changes don't show while
        // it is open.
        view.findViewById<TextView>(R.id.total_coins)
            .setText(
                FormatUtil.formatThousands(
                    Item.COIN.count()
                )
            )
        view.findViewById<TextView>(R.id.add_coins)
            .setText(FormatUtil.formatThousands(100))
        // This dismiss only has an effect if the dialog was opened with BaseAlertDialog.show,
        // which stores mDialog.
        view.findViewById<View>(R.id.confirm).setOnClickListener(View.OnClickListener { this.dismiss() })
        setContentView(view)
    }
}
