// Stand-in for Google Play services' map fragment: the real map renderer is not served. Its view is a
// plain FrameLayout, and the map it hands out keeps what the app draws (see GoogleMap).
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

open class SupportMapFragment : Fragment() {
    private val googleMap = GoogleMap()
    private val callbacks = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A plain tinted FrameLayout here; the real fragment's view draws the map.
        return FrameLayout(inflater.context).apply { setBackgroundColor(Color.rgb(170, 211, 223)) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        deliverMap()
    }

    /** The map is handed over once the view exists, posted on the main looper. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        callbacks += callback
        if (view != null) deliverMap()
    }

    private fun deliverMap() {
        Handler(Looper.getMainLooper()).post {
            val waiting = callbacks.toList()
            callbacks.clear()
            waiting.forEach { it.onMapReady(googleMap) }
        }
    }
}
