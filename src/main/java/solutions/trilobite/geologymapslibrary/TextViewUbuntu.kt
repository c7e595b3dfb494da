/*
 * The font is set only at construction, so views built before MainActivity.onCreate loads the
 * fonts keep the default typeface.
 */
package solutions.trilobite.geologymapslibrary

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView in the app's regular Ubuntu font, once MainActivity has loaded it.
 */
class TextViewUbuntu(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        if (MainActivity.fontUbuntu != null) typeface = MainActivity.fontUbuntu
    }
}
