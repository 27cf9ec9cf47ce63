/*
 * Lists the challenges a liveness flow can ask for and maps names received as text back to
 * constants. Each constant carries a wire name, a short on-screen prompt, a longer voice prompt,
 * and whether the move needs a return to center. Three legacy constants reuse current wire names,
 * so one wire name can belong to several constants. fromWire resolves a name case-insensitively,
 * first by canonical wire name and then by enum name.
 */
package ng.com.gwabs.merchant.liveness

import java.util.Locale

/**
 * The liveness challenges, each with its wire name and on-screen and voice prompts.
 */
enum class LivenessChallenge(
    val wireName: String,
    val prompt: String,
    val voicePrompt: String,
    val requiresCenterReturn: Boolean,
) {
    /**
     * Head movements set requiresCenterReturn, while blinks, eye glances and expressions do not.
     */
    TURN_HEAD_LEFT(
        "TURN_HEAD_LEFT",
        "Slowly turn your head left",
        "Slowly turn your head to the left",
        requiresCenterReturn = true,
    ),
    TURN_HEAD_RIGHT(
        "TURN_HEAD_RIGHT",
        "Slowly turn your head right",
        "Slowly turn your head to the right",
        requiresCenterReturn = true,
    ),
    LOOK_UP(
        "LOOK_UP",
        "Tilt your head up slightly",
        "Slowly tilt your head slightly up",
        requiresCenterReturn = true,
    ),
    LOOK_DOWN(
        "LOOK_DOWN",
        "Look down slightly",
        "Slowly look slightly down",
        requiresCenterReturn = true,
    ),
    BLINK_EYES(
        "BLINK_EYES",
        "Blink naturally twice",
        "Blink both eyes naturally twice",
        requiresCenterReturn = false,
    ),
    LOOK_EYES_LEFT(
        "LOOK_EYES_LEFT",
        "Keep head still and look left with eyes",
        "Keep your head straight, and look left with your eyes",
        requiresCenterReturn = false,
    ),
    LOOK_EYES_RIGHT(
        "LOOK_EYES_RIGHT",
        "Keep head still and look right with eyes",
        "Keep your head straight, and look right with your eyes",
        requiresCenterReturn = false,
    ),
    SMILE(
        "SMILE",
        "Give a natural smile",
        "Give a natural smile",
        requiresCenterReturn = false,
    ),
    OPEN_MOUTH(
        "OPEN_MOUTH",
        "Open your mouth briefly",
        "Open your mouth briefly",
        requiresCenterReturn = false,
    ),

    // Legacy names; their wire names point at current challenges.
    CENTER_FACE(
        "BLINK_EYES",
        "Center your face inside the oval",
        "Center your face inside the oval",
        requiresCenterReturn = false,
    ),
    /**
     * Shares BLINK_EYES's wire name and prompts, so only its enum name tells it apart.
     */
    BLINK_OR_NOD(
        "BLINK_EYES",
        "Blink naturally twice",
        "Blink both eyes naturally twice",
        requiresCenterReturn = false,
    ),
    /**
     * Sends TURN_HEAD_LEFT as its wire name and copies that challenge's prompts and center-return
     * flag.
     */
    TURN_SLIGHTLY(
        "TURN_HEAD_LEFT",
        "Slowly turn your head left",
        "Slowly turn your head to the left",
        requiresCenterReturn = true,
    );

    /**
     * canonicalNine leaves out the legacy constants, so every entry it returns has a distinct wire
     * name.
     */
    companion object {
        /** The canonical nine challenges. */
        fun canonicalNine(): List<LivenessChallenge> = listOf(
            TURN_HEAD_LEFT,
            TURN_HEAD_RIGHT,
            LOOK_UP,
            LOOK_DOWN,
            BLINK_EYES,
            LOOK_EYES_LEFT,
            LOOK_EYES_RIGHT,
            SMILE,
            OPEN_MOUTH,
        )

        /**
         * Input is trimmed and upper-cased in Locale.US, so " blink_eyes " returns BLINK_EYES.
         * "center_face" misses the when and falls through to the enum-name match, returning
         * CENTER_FACE. An unknown string or null returns null.
         */
        fun fromWire(raw: String?): LivenessChallenge? {
            val key = raw?.trim()?.uppercase(Locale.US) ?: return null
            // Each canonical wire name maps to its own constant here, so a legacy constant is
            // never returned for the wire name it carries.
            when (key) {
                "TURN_HEAD_LEFT" -> return TURN_HEAD_LEFT
                "TURN_HEAD_RIGHT" -> return TURN_HEAD_RIGHT
                "LOOK_UP" -> return LOOK_UP
                "LOOK_DOWN" -> return LOOK_DOWN
                "BLINK_EYES" -> return BLINK_EYES
                "LOOK_EYES_LEFT" -> return LOOK_EYES_LEFT
                "LOOK_EYES_RIGHT" -> return LOOK_EYES_RIGHT
                "SMILE" -> return SMILE
                "OPEN_MOUTH" -> return OPEN_MOUTH
            }
            // Any other name, including the legacy ones, resolves by enum name.
            return entries.firstOrNull { it.name == key }
        }
    }
}
