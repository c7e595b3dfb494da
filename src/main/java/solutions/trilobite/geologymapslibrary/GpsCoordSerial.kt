package solutions.trilobite.geologymapslibrary

import com.google.android.gms.maps.model.LatLng

/**
 * One recorded GPS fix of a trail, as SQLiteTrails.writeEntireTrail stores it: position and speed
 * in m/s.
 */
class GpsCoordSerial(val latLng: LatLng, val speed: Float)
