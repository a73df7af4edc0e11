// Stand-in for Google Play services' connection result (the location service is not served).
package com.google.android.gms.common

class ConnectionResult(val errorCode: Int)
