// Stand-in for the Google Maps SDK (not served here): one item of a stroke pattern (Dash or Gap).
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
