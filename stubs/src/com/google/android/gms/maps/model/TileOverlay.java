// Stand-in for the Google Maps SDK (not served here): a tile overlay on the stand-in map; getTileProvider is the stand-in's own, for tests.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<? super TileOverlay> onMap;
    private final TileProvider tileProvider;
    private float transparency;
    private final float zIndex;

    /** Made by the stand-in GoogleMap, which keeps it in onMap until remove(). */
    public TileOverlay(List<? super TileOverlay> onMap, TileOverlayOptions options) {
        this.onMap = onMap;
        this.tileProvider = options.getTileProvider();
        this.transparency = options.getTransparency();
        this.zIndex = options.getZIndex();
    }

    public void remove() {
        onMap.remove(this);
    }

    public void clearTileCache() {
        // nothing is cached: the stand-in map draws no tiles
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public float getTransparency() {
        return transparency;
    }

    public float getZIndex() {
        return zIndex;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
