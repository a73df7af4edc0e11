/*
 * Declares the two message kinds PERMISSION_MISSING and GENERIC_MSG, with no data attached.
 */
package quametra.tk.types

enum class MapManagerMsgType {
    PERMISSION_MISSING,
    GENERIC_MSG
}
