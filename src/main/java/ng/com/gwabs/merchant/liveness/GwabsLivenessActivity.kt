/*
 * Runs a front-camera face liveness check for the session named in the launch intent and reports
 * its outcome through LivenessBridge.complete, with the finished flag ensuring a result is
 * reported once. onCreate reads the session config, builds a capture stage, a hidden review stage
 * and a flash overlay, then opens the camera once permission and the preview surface are ready.
 * Frames arrive on a background HandlerThread, where sampleFrame measures motion, keeps recent
 * luma grids and JPEG snapshots, and advances the challenge steps. The capture button on the main
 * thread runs an optional colour flash and then completeVerification, which hands the collected
 * data to GwabsLivenessAnalyzer. A passing result is either submitted at once or held for the
 * review stage; any error, cancel or early close submits a failed result instead.
 */
package ng.com.gwabs.merchant.liveness

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.Image
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.abs

/**
 * Hosts live-motion sampling and a flash illumination cue before returning a [LivenessResult].
 */
class GwabsLivenessActivity : Activity(), TextToSpeech.OnInitListener {

    /**
     * Camera objects are created in openFrontCamera's callbacks and closed only in onDestroy (or
     * on device error/disconnect).
     */
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    /**
     * Background thread and handler that run camera callbacks and every frame's sampleFrame, so
     * motion sampling never blocks the UI thread.
     */
    private var bgThread: HandlerThread? = null
    private var bgHandler: Handler? = null
    private var imageReader: ImageReader? = null
    /**
     * Written by sampleFrame on the background thread and read on the main thread in
     * completeVerification, hence volatile; holds the newest compressed frame, used as the
     * submitted selfie.
     */
    @Volatile
    private var latestJpegBytes: ByteArray? = null
    /**
     * First JPEG produced after each reset of the challenge sequence; cleared in
     * resetChallengeSequence so a retake captures a fresh one.
     */
    @Volatile
    private var midChallengeJpegBytes: ByteArray? = null
    /**
     * Passing result parked while the review stage is shown; the confirm button submits it and
     * retake discards it.
     */
    private var pendingReviewResult: LivenessResult? = null
    private var tts: TextToSpeech? = null
    /**
     * Set in onInit only after the engine reports success; until then prompts are stored in
     * pendingVoicePrompt instead of spoken.
     */
    private var ttsReady = false
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var activeConfig: LivenessConfig
    /**
     * Rolling window of at most 16 luma grids of 256 values each, shared between the frame thread
     * and the main thread and always accessed under its own lock.
     */
    private val sampledLumas = ArrayList<DoubleArray>(16)
    /**
     * Timestamp of the last accepted frame, used to throttle sampling to one frame per 240 ms.
     */
    private var lastSampleAtMs = 0L
    /**
     * Volatile because both the main thread and camera callbacks read it; once true, no further
     * result is reported.
     */
    @Volatile
    private var finished = false
    private var muted = false
    /**
     * Index of the last step whose voice prompt was spoken; -1 forces the next call to speak.
     */
    private var lastSpokenStep = -1
    /**
     * Index into activeConfig.requiredChallenges; equal to its size once every step is done, which
     * switches the UI to the verify state.
     */
    @Volatile
    private var stepIndex = 0
    private var stepStartedAtMs = 0L
    private val completedSteps = ArrayList<LivenessStepProof>(8)
    /**
     * Sum of per-frame mean luma differences since the current step began; a step completes when
     * this reaches 1.2 after the minimum duration.
     */
    private var stepMotionAccumulator = 0.0
    private var activeSerial = ""
    private var pendingVoicePrompt: String? = null

    /**
     * Together these two flags keep the flash cue to one run per verification attempt and block
     * taps while it is on screen.
     */
    private var flashInProgress = false
    private var flashCompleted = false
    /**
     * Mean luma of the latest frame taken with and without the flash overlay; both start at 120 so
     * the illumination delta is defined even before any frame is sampled.
     */
    private var baselineMeanLuma = 120.0
    private var flashMeanLuma = 120.0

    private lateinit var rootContainer: FrameLayout
    private lateinit var captureStageView: LinearLayout
    private lateinit var reviewStageView: LinearLayout
    private lateinit var textureView: TextureView
    private lateinit var promptTitle: TextView
    private lateinit var promptSub: TextView
    private lateinit var stepProgressLabel: TextView
    private lateinit var flashOverlay: View
    private lateinit var captureBtn: Button
    private lateinit var muteBtn: Button
    private lateinit var reviewImage: ImageView
    private lateinit var confirmBtn: Button
    private lateinit var retakeBtn: Button

    /**
     * Read from the launch intent on every access; a null id is passed through to LivenessBridge
     * unchanged.
     */
    private val sessionId: String?
        get() = intent.getStringExtra(EXTRA_SESSION_ID)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Added before super.onCreate so the window is marked secure before any content exists,
        // which keeps the selfie out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onCreate(savedInstanceState)
        // Touches are dropped while another window covers this one, so an overlay cannot pass taps
        // through to the verify or confirm buttons.
        window.decorView.filterTouchesWhenObscured = true

        val cfg = LivenessBridge.getConfig(sessionId)
        val serial = LivenessBridge.getDeviceSerial(sessionId)

        // A restored instance is refused because camera state, steps and samples live only in
        // memory; restarting mid-check would submit incomplete evidence, so the session is failed
        // instead.
        if (savedInstanceState != null || cfg == null) {
            finishWithError("Liveness session interrupted", serial)
            return
        }

        activeConfig = cfg
        activeSerial = serial
        muted = !activeConfig.enableVoiceGuidance

        if (activeConfig.enableVoiceGuidance) {
            // Construction failure leaves tts null, and every later tts call is null-safe, so the
            // check runs silently.
            tts = runCatching { TextToSpeech(this, this) }.getOrNull()
        }

        rootContainer = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0B1120"))
        }

        captureStageView = buildCaptureStage(activeConfig, activeSerial)
        reviewStageView = buildReviewStage(activeConfig, activeSerial).apply {
            visibility = View.GONE
        }
        // Added last to the root FrameLayout so it draws above both stages when the flash cue
        // makes it visible.
        flashOverlay = View(this).apply {
            visibility = View.GONE
            setBackgroundColor(activeConfig.flashColor.argbOverlay)
            isClickable = false
        }

        rootContainer.addView(
            captureStageView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        rootContainer.addView(
            reviewStageView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        rootContainer.addView(
            flashOverlay,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        setContentView(rootContainer)

        // Must run after all views exist, since it writes to the step labels, hides the overlay
        // and may queue the first voice prompt.
        resetChallengeSequence()

        // The camera opens only after permission is confirmed, either here or in
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        } else {
            attachPreview()
        }
    }

    /**
     * Builds the capture screen and assigns the muteBtn, stepProgressLabel, promptTitle,
     * promptSub, textureView and captureBtn fields that the rest of the activity updates.
     */
    private fun buildCaptureStage(cfg: LivenessConfig, serial: String): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 72, 48, 40)

            val topBar = LinearLayout(this@GwabsLivenessActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            val badge = TextView(this@GwabsLivenessActivity).apply {
                text = "GWABS LIVE FACIAL CHECK"
                textSize = 12f
                setTextColor(Color.parseColor("#60A5FA"))
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            muteBtn = Button(this@GwabsLivenessActivity).apply {
                text = if (muted) "Sound Off" else "Sound On"
                isAllCaps = false
                textSize = 12f
                setTextColor(Color.parseColor("#E2E8F0"))
                setBackgroundColor(Color.parseColor("#1E293B"))
                setPadding(24, 8, 24, 8)
                // Muting stops current speech; unmuting replays the current step's prompt even if
                // it was already spoken.
                setOnClickListener {
                    muted = !muted
                    text = if (muted) "Sound Off" else "Sound On"
                    if (muted) tts?.stop() else speakCurrentStep(forceRepeat = true)
                }
            }
            topBar.addView(badge)
            topBar.addView(muteBtn)

            stepProgressLabel = TextView(this@GwabsLivenessActivity).apply {
                textSize = 12f
                setTextColor(Color.parseColor("#93C5FD"))
                gravity = Gravity.CENTER
                setPadding(0, 12, 0, 4)
            }

            promptTitle = TextView(this@GwabsLivenessActivity).apply {
                text = "Center your face inside the frame"
                textSize = 20f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(0, 8, 0, 6)
            }
            promptSub = TextView(this@GwabsLivenessActivity).apply {
                text = "Follow each short facial cue in clear lighting"
                textSize = 14f
                setTextColor(Color.parseColor("#94A3B8"))
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, 24)
            }

            textureView = TextureView(this@GwabsLivenessActivity)
            val previewBox = FrameLayout(this@GwabsLivenessActivity).apply {
                // The preview square is 70% of the screen width; on a 1080 px wide screen that is
                // 756 x 756 px.
                val preview = (resources.displayMetrics.widthPixels * 0.7f).toInt()
                layoutParams = LinearLayout.LayoutParams(preview, preview).apply {
                    bottomMargin = 28
                }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setStroke(6, Color.parseColor(cfg.accentColorHex))
                    setColor(Color.parseColor("#111B2E"))
                }
                // Clips the camera preview to the oval background so the face appears inside a
                // round frame.
                clipToOutline = true
            }
            previewBox.addView(
                textureView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )

            captureBtn = Button(this@GwabsLivenessActivity).apply {
                text = "Hold Natural Pose…"
                isAllCaps = false
                textSize = 16f
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#2563EB"))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 12 }
                // The same button drives the flash cue and the final verification; its label
                // changes with step progress in updateStepUi.
                setOnClickListener { triggerFlashOrComplete(cfg, serial) }
            }

            val cancelBtn = Button(this@GwabsLivenessActivity).apply {
                text = "Cancel"
                isAllCaps = false
                textSize = 14f
                setTextColor(Color.parseColor("#CBD5E1"))
                setBackgroundColor(Color.TRANSPARENT)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 10 }
                // Reports a failed result with this message and closes the activity.
                setOnClickListener { finishWithError("Cancelled by user", serial) }
            }

            addView(topBar)
            addView(stepProgressLabel)
            addView(promptTitle)
            addView(promptSub)
            addView(previewBox)
            addView(captureBtn)
            addView(cancelBtn)

            if (cfg.showPoweredBy) {
                addView(TextView(this@GwabsLivenessActivity).apply {
                    text = cfg.poweredByLabel
                    textSize = 11f
                    setTextColor(Color.parseColor("#64748B"))
                    gravity = Gravity.CENTER
                    setPadding(0, 14, 0, 0)
                })
            }
        }
    }

    /**
     * Builds the hidden review screen and assigns reviewImage, confirmBtn and retakeBtn; it is
     * shown only when a passing result needs user confirmation.
     */
    private fun buildReviewStage(cfg: LivenessConfig, serial: String): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 84, 48, 48)

            addView(TextView(this@GwabsLivenessActivity).apply {
                text = "Review Live Selfie"
                textSize = 21f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            })
            addView(TextView(this@GwabsLivenessActivity).apply {
                text = "Confirm your face is clear and well-lit before submitting."
                textSize = 14f
                setTextColor(Color.parseColor("#94A3B8"))
                gravity = Gravity.CENTER
                setPadding(0, 8, 0, 24)
            })

            reviewImage = ImageView(this@GwabsLivenessActivity).apply {
                val previewWidth = (resources.displayMetrics.widthPixels * 0.65f).toInt()
                layoutParams = LinearLayout.LayoutParams(previewWidth, previewWidth).apply {
                    bottomMargin = 24
                }
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.parseColor("#111B2E"))
            }
            addView(reviewImage)

            confirmBtn = Button(this@GwabsLivenessActivity).apply {
                text = "Confirm & Submit"
                isAllCaps = false
                textSize = 16f
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#16A34A"))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                setOnClickListener {
                    // Taps before a result is parked do nothing.
                    val res = pendingReviewResult ?: return@setOnClickListener
                    // Set before completing so onDestroy does not report a second, failed result.
                    finished = true
                    LivenessBridge.complete(sessionId, res)
                    finish()
                }
            }
            retakeBtn = Button(this@GwabsLivenessActivity).apply {
                text = "Retake Check"
                isAllCaps = false
                textSize = 15f
                setTextColor(Color.parseColor("#CBD5E1"))
                setBackgroundColor(Color.parseColor("#1E293B"))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 14 }
                // Returns to the capture stage and restarts all challenge steps; the camera keeps
                // running, so sampling resumes with the next frame.
                setOnClickListener {
                    pendingReviewResult = null
                    reviewStageView.visibility = View.GONE
                    captureStageView.visibility = View.VISIBLE
                    resetChallengeSequence()
                }
            }
            addView(confirmBtn)
            addView(retakeBtn)

            if (cfg.showPoweredBy) {
                addView(TextView(this@GwabsLivenessActivity).apply {
                    text = cfg.poweredByLabel
                    textSize = 11f
                    setTextColor(Color.parseColor("#64748B"))
                    gravity = Gravity.CENTER
                    setPadding(0, 16, 0, 0)
                })
            }
        }
    }

    /**
     * Clears samples, step proofs and the mid-challenge snapshot, and restarts the step timer and
     * flash state, so a retake begins a full new attempt.
     */
    private fun resetChallengeSequence() {
        // The frame thread may be writing these lists at the same moment, so they are cleared
        // under the same locks that sampleFrame uses.
        synchronized(sampledLumas) { sampledLumas.clear() }
        synchronized(completedSteps) {
            completedSteps.clear()
            stepIndex = 0
            stepStartedAtMs = System.currentTimeMillis()
            stepMotionAccumulator = 0.0
        }
        midChallengeJpegBytes = null
        flashInProgress = false
        flashCompleted = false
        lastSpokenStep = -1
        flashOverlay.visibility = View.GONE
        updateStepUi()
        speakCurrentStep(forceRepeat = false)
    }

    /**
     * Shows either the current step's prompt or, once stepIndex reaches the challenge count, the
     * ready-to-verify state with the button relabelled.
     */
    private fun updateStepUi() {
        val challenges = activeConfig.requiredChallenges
        if (stepIndex < challenges.size) {
            val ch = challenges[stepIndex]
            stepProgressLabel.text = "Step ${stepIndex + 1} of ${challenges.size}"
            promptTitle.text = ch.prompt
            // The displayed minimum matches the floor used in sampleFrame: a configured 300 ms
            // shows as 450ms, while 800 ms shows as 800ms.
            promptSub.text = "Hold smoothly for at least ${activeConfig.minStepDurationMs.coerceAtLeast(GwabsLivenessAnalyzer.MIN_STEP_DURATION_MS)}ms"
            captureBtn.text = "Step ${stepIndex + 1}/${challenges.size}: In Progress…"
        } else {
            stepProgressLabel.text = "Checks Complete (${challenges.size}/${challenges.size})"
            promptTitle.text = "Ready to verify"
            promptSub.text = "Tap Verify Face & Complete to continue"
            captureBtn.text = "Verify Face & Complete"
        }
    }

    /**
     * Speaks the prompt for the current step once, unless forceRepeat is set; if the engine is not
     * ready yet, the prompt is stored and played from onInit.
     */
    private fun speakCurrentStep(forceRepeat: Boolean) {
        if (muted || !activeConfig.enableVoiceGuidance) return
        val challenges = activeConfig.requiredChallenges
        // Clamped so a finished sequence reuses the last step index; with an empty challenge list
        // idx becomes -1.
        val idx = stepIndex.coerceAtMost(challenges.lastIndex)
        if (!forceRepeat && lastSpokenStep == idx) return
        lastSpokenStep = idx
        val prompt = if (stepIndex < challenges.size) {
            challenges[idx].voicePrompt
        } else {
            "Verification checks complete. Hold still."
        }
        if (ttsReady) {
            // QUEUE_FLUSH cuts off any prompt still playing, so only the newest step is heard.
            tts?.speak(prompt, TextToSpeech.QUEUE_FLUSH, null, "gwabs_step_$idx")
        } else {
            pendingVoicePrompt = prompt
        }
    }

    /**
     * Runs when the speech engine finishes starting; plays the prompt that was queued while it was
     * not ready.
     */
    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) return
        ttsReady = true
        // Language selection errors are ignored and the engine keeps its default.
        runCatching { tts?.language = Locale.US }
        val pendingPrompt = pendingVoicePrompt
        pendingVoicePrompt = null
        // The queued prompt is dropped if the user muted in the meantime.
        if (!muted && !pendingPrompt.isNullOrBlank()) {
            tts?.speak(pendingPrompt, TextToSpeech.QUEUE_FLUSH, null, "gwabs_step_init")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull treats an empty result array, as after a cancelled request, the same as a
        // denial.
        if (requestCode == REQ_CAMERA && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            attachPreview()
        } else {
            finishWithError("Camera permission required for facial liveness check", LivenessBridge.getDeviceSerial(sessionId))
        }
    }

    /**
     * Starts the background thread first, because the reader and camera callbacks created in
     * openFrontCamera are bound to bgHandler.
     */
    private fun attachPreview() {
        startBg()
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                openFrontCamera(surface)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
        // Covers the case where the surface already exists before the listener is set, when
        // onSurfaceTextureAvailable would not fire.
        if (textureView.isAvailable) textureView.surfaceTexture?.let { openFrontCamera(it) }
    }

    /**
     * Picks a camera, builds a 640x480 YUV frame reader, then opens the device and starts one
     * repeating preview request that feeds both the screen and the reader.
     */
    private fun openFrontCamera(surfaceTexture: SurfaceTexture) {
        val mgr = getSystemService(Context.CAMERA_SERVICE) as? CameraManager
            ?: return finishWithError("Camera unavailable", LivenessBridge.getDeviceSerial(sessionId))

        // Prefers a front-facing lens and falls back to the first listed camera; with no camera at
        // all the check fails.
        val camId = mgr.cameraIdList.firstOrNull {
                mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            } ?: mgr.cameraIdList.firstOrNull()
            ?: return finishWithError("No front camera found", LivenessBridge.getDeviceSerial(sessionId))

        // Frame reader feeding motion sampling and selfie capture.
        val reader = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 3)
        // acquireLatestImage drops older queued frames, and the image is closed even if sampling
        // throws, so the three-image buffer never fills and stalls.
        reader.setOnImageAvailableListener({ r ->
            val img = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            try {
                sampleFrame(img)
            } finally {
                img.close()
            }
        }, bgHandler)
        imageReader = reader

        mgr.openCamera(camId, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                cameraDevice = camera
                // Matches the preview buffer to the reader's 640x480 size.
                surfaceTexture.setDefaultBufferSize(640, 480)
                val previewSurface = Surface(surfaceTexture)

                val surfaces = listOf(previewSurface, reader.surface)
                val outputConfigs = surfaces.map { OutputConfiguration(it) }
                // Session callbacks run on the main executor, while the repeating request's
                // results are delivered on bgHandler.
                val sessionConfig = SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    outputConfigs,
                    mainExecutor,
                    object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(session: CameraCaptureSession) {
                            captureSession = session
                            // Each preview frame goes to both targets, so every displayed frame
                            // can also be sampled.
                            val req = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                addTarget(previewSurface)
                                addTarget(reader.surface)
                            }
                            session.setRepeatingRequest(req.build(), null, bgHandler)
                        }

                        override fun onConfigureFailed(session: CameraCaptureSession) {
                            finishWithError("Failed to start camera preview", LivenessBridge.getDeviceSerial(sessionId))
                        }
                    }
                )
                camera.createCaptureSession(sessionConfig)
            }

            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
            }

            // Closes the device and fails the check with the camera error code in the message.
            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
                finishWithError("Camera hardware error ($error)", LivenessBridge.getDeviceSerial(sessionId))
            }
        }, bgHandler)
    }

    /** Samples a coarse 16x16 luma grid, measures motion against the previous frame and advances the challenge steps. */
    private fun sampleFrame(img: Image) {
        // Throttle: frames arriving less than 240 ms after the last accepted one are skipped,
        // giving at most about four samples per second.
        val now = System.currentTimeMillis()
        if (now - lastSampleAtMs < 240) return
        lastSampleAtMs = now

        val yPlane = img.planes[0]
        val buf = yPlane.buffer
        val w = img.width
        val h = img.height
        val row = yPlane.rowStride
        val grid = 16
        val sample = DoubleArray(grid * grid)
        var idx = 0
        for (gy in 0 until grid) {
            // Samples cell centres: for a 640x480 frame, gx 0 reads x 20 and gx 15 reads x 620,
            // while gy 0 reads y 15 and gy 15 reads y 465.
            val py = ((gy + 0.5) * h / grid).toInt().coerceIn(0, h - 1)
            for (gx in 0 until grid) {
                val px = ((gx + 0.5) * w / grid).toInt().coerceIn(0, w - 1)
                // rowStride is used instead of width because Y plane rows may be padded beyond the
                // image width.
                val offset = py * row + px
                // Masking with 0xFF turns the signed byte into a 0–255 luma value.
                sample[idx++] = (buf.get(offset).toInt() and 0xFF).toDouble()
            }
        }

        val frameMean = sample.average()
        // Frames taken while the flash overlay is visible update the flash mean, all others the
        // baseline, so each holds the most recent frame of its kind.
        if (flashInProgress) flashMeanLuma = frameMean else baselineMeanLuma = frameMean

        var deltaFromPrev = 0.0
        synchronized(sampledLumas) {
            val prev = sampledLumas.lastOrNull()
            if (prev != null) {
                var frameDelta = 0.0
                for (i in prev.indices) frameDelta += abs(sample[i] - prev[i])
                // Mean absolute difference per cell against the previous grid; a change of 2 in 64
                // cells and none elsewhere gives 128 / 256 = 0.5.
                deltaFromPrev = frameDelta / prev.size
            }
            // Drops the oldest grid once 16 are held, so the window covers roughly the last four
            // seconds of accepted frames.
            if (sampledLumas.size >= 16) sampledLumas.removeAt(0)
            sampledLumas.add(sample)
        }

        // A failed conversion keeps the previous snapshot.
        yuvToCompactJpeg(img)?.let {
            latestJpegBytes = it
            if (midChallengeJpegBytes == null && stepIndex >= 0) midChallengeJpegBytes = it
        }

        val challenges = activeConfig.requiredChallenges
        val minStepMs = activeConfig.minStepDurationMs.coerceAtLeast(GwabsLivenessAnalyzer.MIN_STEP_DURATION_MS)
        if (stepIndex < challenges.size) synchronized(completedSteps) {
            stepMotionAccumulator += deltaFromPrev
            val elapsedMs = now - stepStartedAtMs
            // Both conditions must hold: with a 450 ms minimum, two frames of 0.7 motion each (sum
            // 1.4) complete the step once 450 ms have passed, but stillness never does.
            if (elapsedMs >= minStepMs && stepMotionAccumulator >= 1.2) {
                val doneChallenge = challenges[stepIndex]
                synchronized(completedSteps) {
                    // The recorded confidence is the accumulated motion divided by 4, clamped to
                    // 0.6–0.99: 1.4 gives 0.6, 3.0 gives 0.75, 5.0 gives 0.99.
                    completedSteps.add(
                        LivenessStepProof(
                            doneChallenge,
                            stepStartedAtMs,
                            now,
                            (stepMotionAccumulator / 4.0).coerceIn(0.6, 0.99)
                        )
                    )
                }
                // The next step's timer and motion sum start from this frame.
                stepIndex += 1
                stepStartedAtMs = now
                stepMotionAccumulator = 0.0
                // Step state changes here on the background thread, but labels and speech must be
                // updated on the UI thread.
                runOnUiThread {
                    updateStepUi()
                    speakCurrentStep(forceRepeat = false)
                }
            }
        }
    }

    /**
     * Runs on a button tap: shows the flash overlay for 650 ms when the flash check is on and not
     * yet done, then verifies; otherwise verifies at once.
     */
    private fun triggerFlashOrComplete(cfg: LivenessConfig, serial: String) {
        // Ignores taps after completion or while a flash is already on screen.
        if (finished || flashInProgress) return
        // Verification waits until every required challenge step has been performed.
        if (stepIndex < cfg.requiredChallenges.size) return

        if (cfg.enableFlashCheck && !flashCompleted) {
            flashInProgress = true
            promptTitle.text = "Hold still — checking reflection…"
            promptSub.text = "Light check (${cfg.flashColor.wireName})"

            flashOverlay.setBackgroundColor(cfg.flashColor.argbOverlay)
            flashOverlay.visibility = View.VISIBLE

            // Frames sampled during these 650 ms update flashMeanLuma, which completeVerification
            // then compares with the baseline.
            mainHandler.postDelayed({
                flashOverlay.visibility = View.GONE
                flashInProgress = false
                flashCompleted = true
                completeVerification(cfg, serial)
            }, 650L)
            return
        }
        completeVerification(cfg, serial)
    }

    /** Converts a YUV frame into a rotated, mirrored JPEG at reduced quality. */
    private fun yuvToCompactJpeg(image: Image): ByteArray? {
        // Any exception during conversion yields null, which callers treat as no new snapshot.
        return runCatching {
            val yBuf = image.planes[0].buffer
            val uBuf = image.planes[1].buffer
            val vBuf = image.planes[2].buffer
            // The Y, V and U plane bytes are concatenated in that order into one array handed to
            // YuvImage as NV21.
            val ySize = yBuf.remaining()
            val uSize = uBuf.remaining()
            val vSize = vBuf.remaining()
            val nv21 = ByteArray(ySize + uSize + vSize)
            yBuf.get(nv21, 0, ySize)
            vBuf.get(nv21, ySize, vSize)
            uBuf.get(nv21, ySize + vSize, uSize)

            val rawOut = ByteArrayOutputStream()
            YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
                .compressToJpeg(Rect(0, 0, image.width, image.height), 72, rawOut)
            val bmp = BitmapFactory.decodeByteArray(rawOut.toByteArray(), 0, rawOut.size())
                ?: return null
            val matrix = Matrix().apply {
                // The rotation turns the sensor's landscape frame upright before mirroring, so a
                // 640x480 frame becomes 480x640.
                postRotate(270f)
                postScale(-1f, 1f) // mirror front-camera preview
            }
            val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
            val finalOut = ByteArrayOutputStream()
            rotated.compress(Bitmap.CompressFormat.JPEG, 76, finalOut)
            // Both bitmaps are recycled once the final JPEG bytes exist, since only the byte array
            // is kept.
            bmp.recycle()
            rotated.recycle()
            finalOut.toByteArray()
        }.getOrNull()
    }

    /**
     * Snapshots the shared samples and step proofs under their locks, asks GwabsLivenessAnalyzer
     * for a result, then submits, shows review, or stays on capture with an error hint.
     */
    private fun completeVerification(cfg: LivenessConfig, serial: String) {
        if (finished) return
        // Deep copies so the frame thread can keep changing the window while the analyzer runs.
        val framesCopy = synchronized(sampledLumas) { sampledLumas.map { it.copyOf() } }
        val stepsCopy = synchronized(completedSteps) { completedSteps.toList() }
        // An empty array is sent when no frame has been converted yet.
        val selfie = latestJpegBytes ?: ByteArray(0)
        // With at least two completed steps, the challenge list reflects what was actually
        // performed; otherwise the configured list is used.
        val effectiveChallenges = if (stepsCopy.size >= 2) stepsCopy.map { it.type } else cfg.requiredChallenges
        val illumDelta = GwabsLivenessAnalyzer.computeFlashIlluminationDelta(baselineMeanLuma, flashMeanLuma)

        val result = GwabsLivenessAnalyzer.evaluateLivenessFrames(
            framesCopy,
            effectiveChallenges,
            serial,
            cfg.sessionNonce,
            System.currentTimeMillis() / 1000L,
            selfie,
            cfg.minConfidenceScore,
            cfg.sessionId,
            cfg.sessionToken,
            cfg.flashColor,
            illumDelta,
            stepsCopy,
            midChallengeJpegBytes,
            cfg.minStepDurationMs
        )
        if (result.passed) {
            if (cfg.showPreviewScreen) {
                pendingReviewResult = result
                // An undecodable or empty selfie leaves the review image blank but still shows the
                // review stage.
                val bmp = BitmapFactory.decodeByteArray(selfie, 0, selfie.size)
                if (bmp != null) reviewImage.setImageBitmap(bmp)
                captureStageView.visibility = View.GONE
                reviewStageView.visibility = View.VISIBLE
                return
            }
            finished = true
            LivenessBridge.complete(sessionId, result)
            finish()
        } else {
            // Clearing this makes the next verify tap run the flash cue again; completed steps and
            // samples are kept.
            flashCompleted = false
            promptSub.text = result.errorMessage ?: "Move gently in clearer front lighting and tap Verify again"
        }
    }

    /**
     * Reports a failed result with empty lists and strings and a zero score, then closes; the
     * finished guard keeps repeated errors from reporting more than once.
     */
    private fun finishWithError(msg: String, serial: String) {
        if (finished) return
        finished = true
        LivenessBridge.complete(
            sessionId,
            LivenessResult(
                false,
                0.0,
                emptyList(),
                "",
                "",
                System.currentTimeMillis() / 1000L,
                serial,
                msg
            )
        )
        finish()
    }

    /**
     * Creates the named thread that all camera and frame work uses; must run before
     * openFrontCamera passes bgHandler.
     */
    private fun startBg() {
        bgThread = HandlerThread("gwabs-liveness").also { it.start() }
        bgHandler = Handler(bgThread!!.looper)
    }

    override fun onDestroy() {
        // Drops a pending flash callback so completeVerification cannot run on a destroyed
        // activity.
        mainHandler.removeCallbacksAndMessages(null)
        runCatching { tts?.stop() }
        runCatching { tts?.shutdown() }
        tts = null
        // Session, device and reader are closed before the thread quits, since their callbacks are
        // posted to it.
        captureSession?.close()
        cameraDevice?.close()
        imageReader?.close()
        bgThread?.quitSafely()
        // Any exit without a reported result, such as back navigation, still completes the session
        // with a failure.
        if (!finished) {
            LivenessBridge.complete(
                sessionId,
                LivenessResult(
                    false,
                    0.0,
                    emptyList(),
                    "",
                    "",
                    System.currentTimeMillis() / 1000L,
                    LivenessBridge.getDeviceSerial(sessionId),
                    "Liveness check closed"
                )
            )
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra key under which callers pass the session id read by the sessionId property.
         */
        const val EXTRA_SESSION_ID = "ng.com.gwabs.merchant.liveness.SESSION"
        private const val REQ_CAMERA = 4401
    }
}
