/*
 * Supplies a dialog click handler whose onClick ignores every press.
 */
package solutions.trilobite.geologymapslibrary

import android.content.DialogInterface

object InfoWindowClickListener : DialogInterface.OnClickListener {

	override fun onClick(dialog: DialogInterface?, which: Int) {
	}
}
