/*
 * Timer task that, while auto-centering is on, pans the map to the user's location on the UI
 * thread.
 */
package solutions.trilobite.geologymapslibrary

import java.util.TimerTask

import solutions.trilobite.geologymapslibrary.MainActivity.Companion.autoCenter

class OneMinuteTimerTask(private val activity: MainActivity) : TimerTask() {
	override fun run() {
		if (autoCenter) {
			activity.runOnUiThread {
				activity.panToMyLocation()
			}
		}
	}
}
