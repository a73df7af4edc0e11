/*
 * Declares a map fragment that adds nothing to SupportMapFragment.
 */
package quametra.tk.fragments

import com.google.android.gms.maps.SupportMapFragment

class AreaMapFragment : SupportMapFragment()
