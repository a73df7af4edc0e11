/*
 * Creates the map manager, always a new ApiMapManager behind the GenericMapManager interface.
 */
package quametra.tk.map

import quametra.tk.interfaces.GenericMapManager

object MapManagerFactory {

    fun createMapManager(): GenericMapManager {
        return ApiMapManager()
    }
}
