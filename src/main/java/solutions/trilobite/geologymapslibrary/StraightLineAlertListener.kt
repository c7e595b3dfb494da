/*
 * Dialog click handler whose onClick ignores which button was pressed.
 */
package solutions.trilobite.geologymapslibrary

import android.content.DialogInterface

object StraightLineAlertListener : DialogInterface.OnClickListener {

	override fun onClick(dialog: DialogInterface?, which: Int) {}
}
