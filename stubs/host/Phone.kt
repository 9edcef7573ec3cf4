// Stand-in for the phone: its back camera "0" (as Robolectric's camera shadows plus the three
// below, listed in robolectric.properties) and its accelerometer and magnetometer (Robolectric's
// sensor shadows). The camera answers each capture with a result and, for an ImageReader target,
// a JPEG of the reader's size whose EXIF orientation follows the request's JPEG_ORIENTATION. After
// a change of light, AE converges in a precapture sequence, reported by the preview's next frame.
package host

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraDeviceImpl
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.exifinterface.media.ExifInterface
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.TotalCaptureResultBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap

object Phone {
    private const val BLOB = 0x21 // how the camera HAL names JPEG
    private const val IMPLEMENTATION_DEFINED = 0x22

    /** False while the light has changed and AE has not yet metered it in a precapture sequence. */
    @Volatile
    var exposureConverged = true

    /** Adds camera "0" and the two sensors; afRegions is the camera's CONTROL_MAX_REGIONS_AF. */
    fun setUp(afRegions: Int = 1) {
        exposureConverged = true
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, afRegions)
            set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(
                    CameraCharacteristics.CONTROL_AF_MODE_AUTO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
            val streams = arrayOf(StreamConfiguration(BLOB, 1600, 1200, false), StreamConfiguration(BLOB, 640, 480, false),
                    StreamConfiguration(IMPLEMENTATION_DEFINED, 1280, 720, false))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMap(streams,
                    arrayOf<StreamConfigurationDuration>(), arrayOf<StreamConfigurationDuration>(), null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, false))
        }
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", characteristics)
        shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager).apply {
            addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build())
            addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_MAGNETIC_FIELD).build())
        }
    }

    /** Sends an accelerometer reading in m/s², gravity included, to the registered listeners. */
    fun accelerate(x: Float, y: Float, z: Float) {
        val sensorManager = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(x, y, z)).build())
    }

    fun holdUpright() = accelerate(0f, 9.81f, 0f)

    fun holdUpsideDown() = accelerate(0f, -9.81f, 0f)

    fun shake() = accelerate(12f, 9.81f, 6f)
}

/** The capture session: each capture() posts its result, and shoots into the ImageReader targets. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class CameraSessionShadow : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSessionImpl

    /** The request that the camera repeats for the preview, with its callback and handler; null when stopped. */
    class Preview(val request: CaptureRequest, val callback: CameraCaptureSession.CaptureCallback?, val handler: Handler?)

    companion object {
        @Volatile
        var preview: Preview? = null
    }

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        preview = Preview(request, callback, handler)
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    protected fun stopRepeating() {
        preview = null
    }

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        val result = resultOf(request)
        (handler ?: Handler(Looper.myLooper()!!)).post {
            callback?.onCaptureCompleted(session, request, result)
            for (reader in request.targets.mapNotNull { CameraImageReaderShadow.owner(it) }) {
                Shadow.extract<CameraImageReaderShadow>(reader)
                        .deliver(shoot(reader.width, reader.height, request.get(CaptureRequest.JPEG_ORIENTATION) ?: 0))
            }
            // The precapture sequence meters the scene; the preview's next frame reports AE converged.
            if (result.get(CaptureResult.CONTROL_AE_STATE) == CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                Phone.exposureConverged = true
                preview?.let { frame ->
                    (frame.handler ?: Handler(Looper.myLooper()!!)).post {
                        frame.callback?.onCaptureCompleted(session, frame.request, resultOf(frame.request))
                    }
                }
            }
        }
        return 1
    }

    /** AF follows the request's trigger; AE is in precapture on its trigger, else converged once metered. */
    private fun resultOf(request: CaptureRequest): TotalCaptureResult {
        val afState = when (request.get(CaptureRequest.CONTROL_AF_TRIGGER)) {
            CaptureRequest.CONTROL_AF_TRIGGER_START -> CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
            CaptureRequest.CONTROL_AF_TRIGGER_CANCEL -> CaptureResult.CONTROL_AF_STATE_INACTIVE
            else -> CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
        }
        val aeState = when {
            request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER) == CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START ->
                CaptureResult.CONTROL_AE_STATE_PRECAPTURE
            Phone.exposureConverged -> CaptureResult.CONTROL_AE_STATE_CONVERGED
            else -> CaptureResult.CONTROL_AE_STATE_SEARCHING
        }
        return TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.CONTROL_AE_STATE, aeState)
                .build()
    }

    /** A JPEG of the given size whose EXIF orientation is the one that JPEG_ORIENTATION asks for. */
    private fun shoot(width: Int, height: Int, jpegOrientation: Int): ByteArray {
        val jpeg = ByteArrayOutputStream()
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
        val file = File.createTempFile("shot", ".jpg")
        file.writeBytes(jpeg.toByteArray())
        ExifInterface(file.path).apply {
            val orientations = mapOf(0 to ExifInterface.ORIENTATION_NORMAL, 90 to ExifInterface.ORIENTATION_ROTATE_90,
                    180 to ExifInterface.ORIENTATION_ROTATE_180, 270 to ExifInterface.ORIENTATION_ROTATE_270)
            setAttribute(ExifInterface.TAG_ORIENTATION, orientations.getValue(jpegOrientation).toString())
            saveAttributes()
        }
        return file.readBytes().also { file.delete() }
    }
}

/** The camera device: a null handler means the calling thread's looper, as on a phone. */
@Implements(value = CameraDeviceImpl::class, isInAndroidSdk = false)
class CameraDeviceShadow : ShadowCameraDeviceImpl() {
    @Implementation
    override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) {
        super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper()!!))
    }
}

/** The ImageReader: holds the JPEGs the camera hands it and gives out the latest as an Image. */
@Implements(ImageReader::class)
class CameraImageReaderShadow : ShadowImageReader() {
    @RealObject
    private lateinit var reader: ImageReader
    private val jpegs = Collections.synchronizedList(mutableListOf<ByteArray>())

    companion object {
        private val owners = Collections.synchronizedMap(WeakHashMap<Surface, ImageReader>())

        fun owner(surface: Surface): ImageReader? = owners[surface]
    }

    @Implementation
    override fun nativeGetSurface(): Surface {
        return super.nativeGetSurface().also { owners[it] = reader }
    }

    fun deliver(jpeg: ByteArray) {
        jpegs.add(jpeg)
        reader.surface.apply { unlockCanvasAndPost(lockCanvas(null)) }
    }

    @Implementation
    protected fun acquireLatestImage(): Image? {
        val jpeg = synchronized(jpegs) { jpegs.lastOrNull().also { jpegs.clear() } } ?: return null
        return object : Image() {
            private val plane = object : Plane() {
                private val buffer = ByteBuffer.wrap(jpeg)

                override fun getRowStride() = 0

                override fun getPixelStride() = 0

                override fun getBuffer(): ByteBuffer = buffer
            }

            override fun getFormat() = ImageFormat.JPEG

            override fun getWidth() = reader.width

            override fun getHeight() = reader.height

            override fun getTimestamp() = 0L

            override fun getTransform() = 0

            override fun getScalingMode() = 0

            override fun getPlanes(): Array<Plane> = arrayOf(plane)

            override fun close() {
            }
        }
    }
}
