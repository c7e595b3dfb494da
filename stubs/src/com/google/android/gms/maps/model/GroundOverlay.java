// Stand-in for the Google Maps SDK (not served here): a ground overlay on the stand-in map (android-maps-utils' GroundOverlayManager calls these).
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<? super GroundOverlay> onMap;
    private boolean visible;

    /** Made by the stand-in GoogleMap, which keeps it in onMap until remove(). */
    public GroundOverlay(List<? super GroundOverlay> onMap, GroundOverlayOptions options) {
        this.onMap = onMap;
        // Only visibility is kept; image, bounds, bearing and zIndex are dropped, unlike the SDK.
        this.visible = options.isVisible();
    }

    public void remove() {
        onMap.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
