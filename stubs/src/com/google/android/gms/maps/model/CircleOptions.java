// Stand-in for the Google Maps SDK (not served here): named by android-maps-utils' CircleManager; nothing of it is read.
package com.google.android.gms.maps.model;

/**
 * Empty, unlike the SDK's center and radius builder.
 */
public final class CircleOptions {
}
