// Stand-in for the Google Maps SDK (not served here): a circle on the stand-in map (android-maps-utils' CircleManager calls these).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<? super Circle> onMap;
    private boolean visible = true;

    /** Made by the stand-in GoogleMap, which keeps it in onMap until remove(). */
    public Circle(List<? super Circle> onMap, CircleOptions options) {
        // Options are ignored here, while the SDK circle takes its center, radius and style from
        // them.
        this.onMap = onMap;
    }

    public void remove() {
        onMap.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
