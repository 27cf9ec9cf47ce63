/*
 * Stands in for the phone's text-to-speech engine, for runs and tests here, through Robolectric's
 * ShadowTextToSpeech (which never binds an engine): bind() tells the newest TextToSpeech that its
 * engine is ready (onInit with SUCCESS), as the system does once the engine service connects;
 * spoken() lists what it has said since, oldest first.
 */
package stubs.device

import android.speech.tts.TextToSpeech
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

object VoiceEngine {
    /** Whether there was a TextToSpeech to bind. */
    fun bind(): Boolean {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return false
        Shadow.extract<ShadowTextToSpeech>(tts).onInitListener?.onInit(TextToSpeech.SUCCESS)
        ShadowLooper.idleMainLooper()
        return true
    }

    fun spoken(): List<String> = ShadowTextToSpeech.getLastTextToSpeechInstance()
        ?.let { Shadow.extract<ShadowTextToSpeech>(it).spokenTextList }.orEmpty()
}
