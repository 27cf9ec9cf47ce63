/*
 * Stands in for the phone's text-to-speech engine, for runs and tests here, through Robolectric's
 * ShadowTextToSpeech (which never binds an engine): bind() tells the newest TextToSpeech that its
 * engine is ready (onInit with SUCCESS), as the system does once the engine service connects, once
 * for each; spoken() lists what it has said since, oldest first.
 */
package stubs.device

import android.speech.tts.TextToSpeech
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

object VoiceEngine {
    @Volatile private var bound: TextToSpeech? = null

    /** Whether there was a TextToSpeech to bind (one not bound before). */
    fun bind(): Boolean {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== bound } ?: return false
        bound = tts
        Shadow.extract<ShadowTextToSpeech>(tts).onInitListener?.onInit(TextToSpeech.SUCCESS)
        ShadowLooper.idleMainLooper()
        return true
    }

    fun spoken(): List<String> = ShadowTextToSpeech.getLastTextToSpeechInstance()
        ?.let { Shadow.extract<ShadowTextToSpeech>(it).spokenTextList }.orEmpty()
}
