/*
 * Draws a map scale bar. MainActivity calls update on every camera move with the zoom and the
 * latitude of the centre; update works out the bar length and its label and requests a redraw, and
 * onDraw paints the bar at the bottom of the view.
 */
package solutions.trilobite.geologymapslibrary

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * A scale bar for the map: the longest round distance (1, 2 or 5 x 10^n metres) that fits in
 * the view's width at the camera's zoom and latitude.
 */
class MapScaleBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        strokeWidth = 2f * resources.displayMetrics.density
        textSize = 12f * resources.displayMetrics.density
    }
    var metres = 0.0
        private set
    var label = ""
        private set
    private var barPixels = 0f

    fun update(zoom: Float, latitude: Double) {
        // Web Mercator ground resolution: 156543.03392 m per 256-dp tile pixel at zoom 0, equator.
        val metresPerPixel = 156543.03392 * cos(Math.toRadians(latitude)) / 2.0.pow(zoom.toDouble()) /
            resources.displayMetrics.density
        // Before layout the width is 0, so a third of the screen width is used instead; the bar
        // takes at most 90% of the width.
        val maxPixels = (if (width > 0) width else resources.displayMetrics.widthPixels / 3) * 0.9
        val maxMetres = maxPixels * metresPerPixel
        val magnitude = 10.0.pow(floor(log10(maxMetres)))
        // For example, 300 px gives maxMetres ≈ 41,275 and magnitude 10,000; 50,000 is too long,
        // so 20,000 m is chosen, drawn as about 131 px.
        metres = listOf(5.0, 2.0, 1.0).map { it * magnitude }.first { it <= maxMetres }
        barPixels = (metres / metresPerPixel).toFloat()
        // Whole kilometres from 1000 m up, so 20,000 m shows as "20 km".
        label = if (metres >= 1000) "${(metres / 1000).toInt()} km" else "${metres.toInt()} m"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height - paint.strokeWidth
        canvas.drawLine(0f, y, barPixels, y, paint)
        canvas.drawLine(paint.strokeWidth / 2, y, paint.strokeWidth / 2, y - paint.textSize, paint)
        canvas.drawLine(barPixels, y, barPixels, y - paint.textSize, paint)
        canvas.drawText(label, paint.strokeWidth * 3, y - paint.strokeWidth * 2, paint)
    }
}
