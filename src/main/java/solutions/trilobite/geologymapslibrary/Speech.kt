/*
 * Wraps the platform text-to-speech engine, which is created on the application context. The
 * language is set only after the engine reports success, and shutdown releases the engine.
 */
package solutions.trilobite.geologymapslibrary

import android.content.Context
import android.speech.tts.TextToSpeech

import java.util.Locale

/**
 * Speaks text through the platform TextToSpeech engine.
 */
class Speech(context: Context) : TextToSpeech.OnInitListener {
    private val tts = TextToSpeech(context.applicationContext, this)

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) tts.language = Locale.ENGLISH
    }

    // Each comma becomes a short silence between the spoken parts.
    fun speakWithPauses(text: String) {
        // For example, "Granite, Devonian" is spoken as "Granite", a pause, "Devonian" and another
        // pause; a blank part still gets its pause.
        for (part in text.split(",")) {
            if (part.isNotBlank()) tts.speak(part.trim(), TextToSpeech.QUEUE_ADD, null, null)
            tts.playSilentUtterance(PAUSE_MS, TextToSpeech.QUEUE_ADD, null)
        }
    }

    fun shutdown() {
        tts.shutdown()
    }

    companion object {
        private const val PAUSE_MS = 400L
    }
}
