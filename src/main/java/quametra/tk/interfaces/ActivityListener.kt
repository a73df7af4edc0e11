/*
 * Callbacks through which a map manager sends messages, location fixes, area data and context
 * requests to the hosting activity.
 */
package quametra.tk.interfaces

import android.content.Context
import android.location.Location

import quametra.tk.types.AreaData
import quametra.tk.types.MapManagerMsgType

interface ActivityListener {
    fun onManagerMsg(errorType: MapManagerMsgType, msg: String)
    fun onLocationChanged(location: Location)
    fun onAreaDataChanged(newAreaData: AreaData)
    fun getActivityContext(): Context
}
