/*
 * Callback that receives a single string value once it is set.
 */
package quametra.tk.interfaces

interface StringSetListener {
    fun onStringSet(strValue: String)
}
