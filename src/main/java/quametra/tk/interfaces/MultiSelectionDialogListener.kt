/*
 * Collects the checked indices of a multi-choice dialog and hands them to a callback when a dialog
 * button is pressed.
 */
package quametra.tk.interfaces

import android.content.DialogInterface

import java.util.ArrayList

class MultiSelectionDialogListener(private val multiChoiceIndicesListener: MultiChoiceIndicesListener?) : DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener {
    private val listOfIndices: ArrayList<Int> = ArrayList()

    interface MultiChoiceIndicesListener {
        fun onMultiChoiceIndicesListener(indices: ArrayList<Int>)
    }

    override fun onClick(dialog: DialogInterface, which: Int, isChecked: Boolean) {
        // An index is added only once, and unchecking removes it by value, not by position, since
        // Kotlin's remove on a list of Int takes the element.
        if (isChecked && (!listOfIndices.contains(which))) {
            listOfIndices.add(which)
        } else if (!isChecked) {
            listOfIndices.remove(which)
        }
    }

    /**
     * The live list is passed rather than a copy; with a null callback the click is ignored.
     */
    override fun onClick(dialog: DialogInterface, id: Int) {
        if (multiChoiceIndicesListener != null)
            multiChoiceIndicesListener.onMultiChoiceIndicesListener(listOfIndices)
    }
}
