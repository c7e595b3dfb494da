// Stand-in for the Google Maps SDK (not served here): a dash of a stroke pattern, length in pixels.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        this.length = Math.max(length, 0f);
    }
}
