/*
 * Shows or hides a view using GONE, so hidden views take no layout space.
 */
@file:JvmName("UtilKt")

package quametra.tk.utils

import android.view.View

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

@JvmName("setViewVisible")
fun setVisible(view: View, visible: Boolean) {
    view.setVisible(visible)
}
