package quametra.tk.utils

import androidx.core.content.FileProvider

/**
 * Subclasses FileProvider unchanged, so it behaves exactly like the library provider.
 */
class GenericProvider : FileProvider()
