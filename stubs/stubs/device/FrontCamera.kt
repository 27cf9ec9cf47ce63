/*
 * Stands in for the phone's front camera, for runs and tests here. install(context) adds a
 * front-facing camera through Robolectric's ShadowCameraManager and grants CAMERA. The frames are
 * images this stand-in makes, 640x480 YUV_420_888, of the scene set in `scene`: FACE, a textured
 * face that keeps moving, or PHOTO, the same face held still (a printed photo). While a capture
 * session repeats a request, ten frames a second go to every ImageReader among its targets
 * (Robolectric's ImageReader surface posts them; PlanesShadow gives each image its Y, U and V
 * planes, which Robolectric's image shadow lacks). showPreview(activity) hands the preview
 * TextureView its surface, as the compositor does on a device (Robolectric never makes one).
 * Tests and runs list SessionShadow, PlanesShadow and ReaderShadow in @Config(shadows), under
 * either graphics mode: ReaderShadow gives the app's ImageReader the surface that takes these
 * frames also under the native mode, where Robolectric's own ImageReader takes none but those
 * drawn on an RGB canvas (the app reads YUV planes).
 */
package stubs.device

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowImageReader

object FrontCamera {
    enum class Scene { FACE, PHOTO }

    const val WIDTH = 640
    const val HEIGHT = 480

    @Volatile var scene = Scene.FACE
    @Volatile private var frameNo = 0
    @Volatile private var streaming: Thread? = null

    fun install(context: Context) {
        shadowOf(context.applicationContext as Application).grantPermissions(Manifest.permission.CAMERA)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics)
            .set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        val manager = context.getSystemService(CameraManager::class.java)!!
        if ("1" !in manager.cameraIdList) Shadow.extract<ShadowCameraManager>(manager).addCamera("1", characteristics)
    }

    /** Gives the first TextureView under [activity] its surface if it has none; whether it had to. */
    fun showPreview(activity: Activity): Boolean {
        val view = find(activity.window.decorView) ?: return false
        if (view.isAvailable) return false
        view.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(false), WIDTH, HEIGHT)
        return true
    }

    private fun find(view: View): TextureView? = when (view) {
        is TextureView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    private fun start(targets: Collection<Surface>) {
        stop()
        val readers = targets.filter { it.javaClass.name.endsWith("FakeSurface") }
        if (readers.isEmpty()) return
        streaming = thread(isDaemon = true, name = "front-camera") {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    readers.forEach { surface -> surface.unlockCanvasAndPost(surface.lockCanvas(null)) }
                    Thread.sleep(100)
                }
            } catch (_: InterruptedException) {
            } catch (_: Throwable) {
                // The reader went away with its activity.
            }
        }
    }

    private fun stop() {
        streaming?.interrupt()
        streaming = null
    }

    /** The Y, U and V planes of the next frame of [scene]. */
    internal fun nextFrame(): Array<ByteBuffer> {
        val shift = if (scene == Scene.FACE) frameNo++ * 23 else 0
        val y = ByteArray(WIDTH * HEIGHT)
        for (row in 0 until HEIGHT) for (col in 0 until WIDTH) {
            val x = col + shift
            val v = 128 + 50 * sin(x / 19.0) * cos(row / 13.0) + 20 * sin((x + row) / 7.0)
            y[row * WIDTH + col] = v.toInt().coerceIn(16, 235).toByte()
        }
        val chroma = ByteArray(WIDTH * HEIGHT / 4) { 128.toByte() }
        return arrayOf(ByteBuffer.wrap(y), ByteBuffer.wrap(chroma.copyOf()), ByteBuffer.wrap(chroma))
    }

    /** The camera's capture sessions: a repeating request starts the frames, close() stops them. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    class SessionShadow : ShadowCameraCaptureSessionImpl() {
        @Implementation
        override fun setRepeatingRequest(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            @Suppress("UNCHECKED_CAST")
            start(CaptureRequest::class.java.getMethod("getTargets").invoke(request) as Collection<Surface>)
            return super.setRepeatingRequest(request, listener, handler)
        }

        @Implementation
        override fun close() {
            stop()
            super.close()
        }
    }

    /** The app's ImageReader, in either graphics mode: its surface takes this camera's frames. */
    @Implements(ImageReader::class)
    class ReaderShadow : ShadowImageReader()

    /** The images of an ImageReader fed by this camera: their planes hold the stand-in's frames. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
    class PlanesShadow : ShadowImageReader.ShadowSurfaceImage() {
        @RealObject lateinit var image: Any

        @Implementation
        protected fun nativeCreatePlanes(numPlanes: Int, readerFormat: Int, readerUsage: Long): Any {
            val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
            val make = planeClass.getDeclaredConstructor(image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
                .apply { isAccessible = true }
            val buffers = nextFrame()
            val planes = java.lang.reflect.Array.newInstance(planeClass, numPlanes)
            for (i in 0 until numPlanes) {
                val rowStride = if (i == 0) WIDTH else WIDTH / 2
                java.lang.reflect.Array.set(planes, i, make.newInstance(image, rowStride, 1, buffers[i.coerceAtMost(2)]))
            }
            return planes
        }
    }
}
