/*
 * Stateless Android helpers that format numbers, build and show AlertDialogs, and turn a vector
 * drawable resource into a Google Maps marker icon. The dialogs keep no state of their own and
 * hand each result to the listener passed in. Each call builds and shows a fresh dialog or bitmap.
 */
package quametra.tk.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import quametra.tk.R
import quametra.tk.interfaces.MultiSelectionDialogListener
import quametra.tk.interfaces.StringSetListener
import java.util.Locale

object Util {
    /**
     * True only for a non-null list with at least one element.
     */
    fun isSafe(list: List<*>?) = list != null && list.isNotEmpty()

    /**
     * Fewer decimals as the value grows: 3.14159 gives "3.14", 42.567 gives "42.6" and 123.4 gives
     * "123". Negative values take the first branch. Locale.ROOT keeps the decimal separator a dot
     * whatever the device locale.
     */
    fun formatValue(value: Double): String {
        if (value < 10) return String.format(Locale.ROOT, "%.2f", value)
        if (value < 100) return String.format(Locale.ROOT, "%.1f", value)
        return String.format(Locale.ROOT, "%.0f", value)
    }

    fun showInputDialog(context: Context, title: String, stringSetListener: StringSetListener?) {
        val builder = AlertDialog.Builder(context)
        builder.apply {
            setTitle(title)
            val input = EditText(context)
            setView(input)
            // A given listener receives the typed text before the dialog closes. With a null
            // listener, OK only dismisses.
            setPositiveButton(R.string.ok_msg) { dialog, _ ->
                stringSetListener?.run {
                    if (input.text != null)
                        onStringSet(input.text.toString())
                }

                dialog.dismiss()
            }
            setNegativeButton(R.string.cancel_msg) { dialog, _ -> dialog.dismiss() }
        }
        builder.show()
    }

    fun showMultiSelectionDialog(
        context: Context,
        title: String,
        items: Array<String>,
        multiSelectionDialogListener: MultiSelectionDialogListener
    ) {
        val builder = AlertDialog.Builder(context)
        builder.apply {
            setTitle(title)
            // A null checked array starts every item unchecked. The same listener receives each
            // toggle and the OK click.
            setMultiChoiceItems(items, null, multiSelectionDialogListener)
            setPositiveButton(R.string.ok_msg, multiSelectionDialogListener)
        }
        builder.show()
    }

    fun bitmapDescriptorFromVector(context: Context, vectorResId: Int): BitmapDescriptor {
        val vectorDrawable = ContextCompat.getDrawable(context, vectorResId)
        // The bounds must be set before drawing, or nothing is painted. This throws if the
        // resource yields no drawable.
        vectorDrawable!!.setBounds(
            0,
            0,
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight
        )
        val bitmap = Bitmap.createBitmap(
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        vectorDrawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }
}
