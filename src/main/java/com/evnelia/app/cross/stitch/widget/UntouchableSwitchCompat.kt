/*
 * A SwitchCompat whose onTouchEvent returns false without calling the base handler, so touches
 * never reach SwitchCompat's own handling and go back to the parent.
 */
package com.evnelia.app.cross.stitch.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

class UntouchableSwitchCompat : androidx.appcompat.widget.SwitchCompat {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }
}
