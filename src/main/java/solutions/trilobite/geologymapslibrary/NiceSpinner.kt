/*
 * A spinner with no behaviour beyond AppCompatSpinner's; it only passes the context and layout
 * attributes up.
 */
package solutions.trilobite.geologymapslibrary

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatSpinner

class NiceSpinner(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs)
