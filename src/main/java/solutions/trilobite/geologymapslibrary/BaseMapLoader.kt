package solutions.trilobite.geologymapslibrary

import android.widget.Toast

import solutions.trilobite.geologymapslibrary.MainActivity.Companion.mapFileName
import solutions.trilobite.geologymapslibrary.MyUtils.createDisplayString

/* If you run something in a separate thread, make sure you're not accessing the UI elsewhere within the
 * same code, else you will get a "CalledFromWrongThreadException"
 */
class BaseMapLoader(private val activity: MainActivity) : Function0<Unit> {

	/**
	 * Provider initialisation blocks this thread; only the reaction to its result runs on the UI
	 * thread.
	 */
	override fun invoke() {
		val provider = activity.mbxProvider!!
		val fullName = activity.mbxFullName!!
		val result = provider.initialise(fullName, activity.applicationContext)
		activity.runOnUiThread {
			// 0 means opened and -3 a missing subscription; any other code is reported as
			// unreadable.
			if (result == 0) {
				activity.addBaseMapAsOverlay(activity.mbxProvider)
			} else if (result == -3) {
				activity.alert(
					"You need an additional subscription to view " +
						createDisplayString(mapFileName, 32) + " - tap the menu icon (3 bars) to view " +
						"available subscriptions."
				)
			} else {
				Toast.makeText(
					activity.context, "Cannot open " + activity.mbxFullName!! +
						" - possibly corrupt or encrypted", Toast.LENGTH_SHORT
				).show()
			}
		}
	}
}
