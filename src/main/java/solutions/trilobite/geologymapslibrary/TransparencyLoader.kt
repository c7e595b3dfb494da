/*
 * Initialises the transparency provider from a file on the calling thread. Then, on the UI thread,
 * it adds the overlay on success, shows a subscription alert on -3, or otherwise shows a toast.
 */
package solutions.trilobite.geologymapslibrary

import android.widget.Toast

import java.io.File

import solutions.trilobite.geologymapslibrary.MainActivity.Companion.transparency
import solutions.trilobite.geologymapslibrary.MyUtils.createDisplayString

class TransparencyLoader(
	private val activity: MainActivity,
	private val file: File
) : Function0<Unit> {

	override fun invoke() {
		val result = activity.transProvider!!.initialise(
			file.absolutePath,
			activity.applicationContext
		)
		// The result is captured first, so the UI thread only branches on it and does no provider
		// work.
		activity.runOnUiThread(Runnable {
			if (result == 0) {
				activity.addTransparencyAsOverlay()
			} else if (result == -3) {
				activity.alert(
					"You need an additional subscription to view " + createDisplayString(transparency, 32) +
						" - tap the menu icon (3 bars) to view " + "available subscriptions."
				)
			} else {
				Toast.makeText(
					activity.context, "Cannot open " + file.absolutePath +
						" - possibly corrupt or encrypted", Toast.LENGTH_SHORT
				).show()
			}
		})
	}
}
