/*
 * Handles a dialog button press by creating a location record at the device's last known position
 * and opening that record's details view.
 */
package solutions.trilobite.geologymapslibrary

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.location.Location

import solutions.trilobite.geologymapslibrary.MainActivity.Companion.locations
import solutions.trilobite.geologymapslibrary.MainActivity.Companion.tappedLocn

class NewLocationClickListener(private val activity: MainActivity) : DialogInterface.OnClickListener {

	@SuppressLint("MissingPermission")
	override fun onClick(dialog: DialogInterface, which: Int) {
		val context = activity.applicationContext
		val locnNum = MyUtils.sequentialID(context)
		if (activity.isLocationEnabled()) {
			// lastLocation can return null when no fix is cached; then nothing is added or opened.
			activity.fusedLocationClient.lastLocation
				.addOnSuccessListener { location: Location? ->
					if (location != null) {
						tappedLocn = LocationGPS(
							locnNum,
							"Locn #$locnNum", "",
							SQLiteTrails.defaultColour.substring(1),
							location.latitude,
							location.longitude
						)
						locations.add(tappedLocn!!)
						// The new record was appended, so its index is size minus one: with 4
						// records after the add, index 3 is opened.
						val locationNumber = locations.size - 1
						activity.openTrailOrLocationDetails(locationNumber, true, false)
					}
				}
		}
	}
}
