// Stand-in for Google Play services' API client (the location service is not served). connect()
// reports onConnected on the main looper, as the real client does; disconnect() cancels a pending one.
package com.google.android.gms.common.api

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.ConnectionResult

class Api

class GoogleApiClient private constructor(val context: Context, private val callbacks: List<ConnectionCallbacks>) {
    private val handler = Handler(Looper.getMainLooper())
    private var isConnected = false

    fun connect() {
        if (isConnected) return
        isConnected = true
        handler.post { callbacks.forEach { it.onConnected(null) } }
    }

    fun disconnect() {
        isConnected = false
        handler.removeCallbacksAndMessages(null)
    }

    interface ConnectionCallbacks {
        fun onConnected(connectionHint: Bundle?)
        fun onConnectionSuspended(cause: Int)
    }

    interface OnConnectionFailedListener {
        fun onConnectionFailed(result: ConnectionResult)
    }

    class Builder(private val context: Context) {
        private val callbacks = ArrayList<ConnectionCallbacks>()

        fun addConnectionCallbacks(callback: ConnectionCallbacks) = apply { callbacks += callback }
        /**
         * The listener is dropped; the real client reports failed connections to it.
         */
        fun addOnConnectionFailedListener(listener: OnConnectionFailedListener) = this
        fun addApi(api: Api) = this
        fun build() = GoogleApiClient(context, callbacks)
    }
}
