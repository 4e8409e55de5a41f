// Publisher helper (notifier library): ListenerNotifier and Notifier are the names other parts of the
// library use for ChangeNotifier, and ValueListener the name for OnValueChangeListener.
package com.ixtafen.notifier

typealias ListenerNotifier<L> = ChangeNotifier<L>

typealias Notifier<L> = ChangeNotifier<L>

typealias ValueListener<T> = OnValueChangeListener<T>
