// Publisher helper (notifier library): listener of a value holder; tag is the holder that changed.
package com.ixtafen.notifier

interface OnValueChangeListener<T> {
    fun onValueChange(value: T, tag: Any, vararg extras: Any)
}
