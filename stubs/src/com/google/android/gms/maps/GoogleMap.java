// Stand-in for the Google Maps SDK (not served here): a map that draws nothing, keeps what the code adds, asks tile providers for the tiles in view and answers from its camera and view size.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/*
 * Members of the stand-in only (tests, and the stand-in's own model classes, call them):
 *   GoogleMap(View view)              a map the size of view (Web Mercator, 256 dp tiles); before view is
 *                                     laid out, or when null, 1080x1920 px is taken
 *   performMapClick(LatLng)           a tap on the map: the open info window closes, then OnMapClickListener
 *   performMarkerClick(Marker)        a tap on a marker: OnMarkerClickListener; unless that returns true, the
 *                                     camera moves to the marker and its info window opens (as the real map)
 *   performInfoWindowClick(Marker)    a tap on a marker's info window: OnInfoWindowClickListener
 *   performPolylineClick(Polyline)    a tap on a polyline: OnPolylineClickListener, for clickable ones only
 *   performPolygonClick(Polygon)      a tap on a polygon: OnPolygonClickListener, for clickable ones only
 *   getTileOverlays(), getMarkers(), getPolylines(), getPolygons()   what is on the map now (live lists)
 *   getInfoWindowMarker(), getInfoWindowView()   the marker whose info window is open, and the view the
 *                                     InfoWindowAdapter gave for it (getInfoWindow, else getInfoContents,
 *                                     else a TextView of title and snippet); null when none is open
 *   openInfoWindow(Marker), closeInfoWindow(Marker)   what Marker.showInfoWindow/hideInfoWindow do
 * moveCamera/animateCamera change the camera at once; the camera move and idle listeners are then posted to
 * the main looper, as the real map reports after drawing. Zoom stays within 2..21.
 * No drags, long clicks or taps on circles or ground overlays are delivered.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112877980659;

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;

    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();

    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;

    private Marker infoWindowMarker;
    private View infoWindowView;

    public GoogleMap(View view) {
        this.view = view;
    }

    // ---- what the code adds

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(tileOverlays, options);
        tileOverlays.add(overlay);
        requestTiles(overlay);
        return overlay;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(polygons, options);
        polygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(groundOverlays, options);
        groundOverlays.add(overlay);
        return overlay;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    // ---- camera and projection

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition p = update.change.apply(this, camera);
        camera = new CameraPosition(p.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom)), p.tilt, p.bearing);
        for (TileOverlay overlay : new ArrayList<>(tileOverlays)) requestTiles(overlay);
        mainHandler.post(() -> {
            if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        });
    }

    // Like the real map, asks the overlay's provider for the tiles in view at the camera's whole zoom (here at
    // once, on this thread); the tiles are not drawn.
    private void requestTiles(TileOverlay overlay) {
        int zoom = (int) Math.floor(camera.zoom);
        LatLngBounds bounds = getProjection().getVisibleRegion().latLngBounds;
        int n = 1 << zoom;
        int x0 = (int) Math.floor(mercatorX(bounds.southwest.longitude) * n);
        int x1 = (int) Math.floor(mercatorX(bounds.northeast.longitude) * n);
        int y0 = (int) Math.floor(mercatorY(bounds.northeast.latitude) * n);
        int y1 = (int) Math.floor(mercatorY(bounds.southwest.latitude) * n);
        for (int x = Math.max(0, x0); x <= Math.min(n - 1, x1); x++)
            for (int y = Math.max(0, y0); y <= Math.min(n - 1, y1); y++)
                overlay.getTileProvider().getTile(x, y, zoom);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        double world = 256.0 * Math.pow(2.0, camera.zoom);
        double cx = mercatorX(camera.target.longitude);
        double cy = mercatorY(camera.target.latitude);
        double halfW = widthDp() / 2.0 / world;
        double halfH = heightDp() / 2.0 / world;
        double north = latitudeOf(Math.max(0.0, cy - halfH));
        double south = latitudeOf(Math.min(1.0, cy + halfH));
        double west = -180.0;
        double east = 180.0 - 1e-9;
        if (halfW < 0.5) {
            west = (cx - halfW) * 360.0 - 180.0;
            east = (cx + halfW) * 360.0 - 180.0;
        }
        LatLng nearLeft = new LatLng(south, west);
        LatLng nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west);
        LatLng farRight = new LatLng(north, east);
        return new Projection(new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds(nearLeft, farRight)));
    }

    // the camera that shows bounds centred, as large as fits the view less padding pixels on each side
    CameraPosition fit(LatLngBounds bounds, int padding) {
        double density = density();
        double w = Math.max(1.0, widthDp() - 2.0 * padding / density);
        double h = Math.max(1.0, heightDp() - 2.0 * padding / density);
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double dx = (east >= west ? east - west : east + 360.0 - west) / 360.0;
        double yNorth = mercatorY(bounds.northeast.latitude);
        double ySouth = mercatorY(bounds.southwest.latitude);
        double zoom = Math.min(log2(w / (256.0 * dx)), log2(h / (256.0 * (ySouth - yNorth))));
        LatLng centre = new LatLng(latitudeOf((yNorth + ySouth) / 2.0), west + dx * 180.0);
        return new CameraPosition(centre, (float) Math.min(zoom, MAX_ZOOM), camera.tilt, camera.bearing);
    }

    private double widthDp() {
        return (hasSize() ? view.getWidth() : 1080) / density();
    }

    private double heightDp() {
        return (hasSize() ? view.getHeight() : 1920) / density();
    }

    private boolean hasSize() {
        return view != null && view.getWidth() > 0 && view.getHeight() > 0;
    }

    private double density() {
        return view != null ? view.getResources().getDisplayMetrics().density : 1.0;
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2.0);
    }

    // Web Mercator, as fractions of the world: x from 0 at 180 W, y from 0 at the north edge
    private static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4.0 + lat / 2.0)) / (2.0 * Math.PI);
    }

    private static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }

    // ---- listeners

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
    }

    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
    }

    // ---- the stand-in's own: taps, info window, what is on the map

    public void performMapClick(LatLng latLng) {
        closeInfoWindow(infoWindowMarker);
        if (onMapClickListener != null) onMapClickListener.onMapClick(latLng);
    }

    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
    }

    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    public void performPolylineClick(Polyline polyline) {
        if (polyline.isClickable() && onPolylineClickListener != null) onPolylineClickListener.onPolylineClick(polyline);
    }

    public void performPolygonClick(Polygon polygon) {
        if (polygon.isClickable() && onPolygonClickListener != null) onPolygonClickListener.onPolygonClick(polygon);
    }

    public void openInfoWindow(Marker marker) {
        View v = null;
        if (infoWindowAdapter != null) {
            v = infoWindowAdapter.getInfoWindow(marker);
            if (v == null) v = infoWindowAdapter.getInfoContents(marker);
        }
        if (v == null) {
            if (marker.getTitle() == null) return;  // no title, no default info window
            if (view != null) {
                TextView text = new TextView(view.getContext());
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                v = text;
            }
        }
        infoWindowMarker = marker;
        infoWindowView = v;
    }

    public void closeInfoWindow(Marker marker) {
        if (marker != null && marker == infoWindowMarker) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public View getInfoWindowView() {
        return infoWindowView;
    }

    public List<TileOverlay> getTileOverlays() {
        return tileOverlays;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }

    // ---- listener types

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
