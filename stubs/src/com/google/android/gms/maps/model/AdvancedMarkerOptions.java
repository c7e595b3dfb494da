// Stand-in for the Google Maps SDK (not served here): named by android-maps-utils' MarkerManager.Collection.addMarker overload; nothing more is used.
package com.google.android.gms.maps.model;

/**
 * Empty, unlike the SDK's AdvancedMarkerOptions with its own setters.
 */
public class AdvancedMarkerOptions extends MarkerOptions {
}
