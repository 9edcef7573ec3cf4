// Example: plays the app and the Flutter engine around the plug-in, makes every call once and
// prints each reply, each call from the platform and each event.
// Run: mvn -q test -Dtest=FlutterCameraExample
package example

import android.Manifest
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.exifinterface.media.ExifInterface
import com.cyderen.flutter_camera.FlutterCameraPlugin
import host.FlutterEngineStandIn
import host.Phone
import io.flutter.plugin.common.MethodCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterCameraExample {
    private val channel = "flutter_camera_channel"

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The camera permission is granted before the view exists; CameraRulesTest shows that
        // without it startCamera opens nothing.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Phone.setUp()
        val engine = FlutterEngineStandIn(app)
        // For every MethodCall with map arguments, each value is read as a file path, as are the
        // imageFile and previewFile of succeededToTakeCapture. Messages on other channels are
        // events, and the method channel's own traffic is skipped.
        engine.onReceive = { from, message ->
            if (message is MethodCall) {
                println("platform calls ${message.method} ${message.arguments}")
                (message.arguments as? Map<*, *>)?.values?.forEach { describe(it as String) }
            } else if (from != channel) {
                println("event on $from: $message")
            }
        }
        engine.attach(FlutterCameraPlugin())
        val view = engine.createView("flutter_camera_view", 0, null)
        engine.awaitCall("onCameraApiReady")
        (view.getView() as TextureView).setSurfaceTexture(SurfaceTexture(0))
        // Listening installs the sinks, since EventStream drops every event posted before Dart
        // listens.
        engine.listen("flutter_camera_focused_state")
        engine.listen("flutter_camera_acceleration")

        ask(engine, "startCamera")
        // (0, 9.81, 0) has |y| ≥ |x| and y > 0, so DeviceOrientation keeps ORIENTATION_ROTATE_90
        // for the next photo.
        Phone.holdUpright()
        ask(engine, "isTextureViewAvailable")
        ask(engine, "checkCameraRunAndAwake")
        ask(engine, "takePhoto")
        engine.awaitCall("succeededToTakeCapture")
        ask(engine, "reqFocus", mapOf("dx" to 0.25, "dy" to 0.5))
        // With its default condition of false, idleUntil always runs the whole 200 ms, draining
        // the main looper every 5 ms.
        engine.idleUntil(200) // the user waits while the camera focuses
        ask(engine, "takePhoto")
        engine.awaitCall("succeededToTakeCapture")
        engine.idleUntil(200) // the camera focuses the tapped point again
        println("shake")
        // (12, 9.81, 6) has a magnitude of about 16.6 m/s² and |x| > |y| with x > 0, so the
        // posture becomes ORIENTATION_NORMAL.
        Phone.shake()
        // An unknown method gets a null reply, which is printed as notImplemented.
        ask(engine, "unknownMethod")
        ask(engine, "stopCamera")
        ask(engine, "checkCameraRunAndAwake")
    }

    private fun ask(engine: FlutterEngineStandIn, method: String, arguments: Any? = null) {
        val reply = engine.call(channel, method, arguments)
        // A handled call's reply is a one-element list, so reply[0] is the result.
        println("$method${arguments?.let { " $it" } ?: ""} -> ${if (reply == null) "notImplemented" else reply[0]}")
    }

    private fun describe(path: String) {
        // inJustDecodeBounds makes decodeFile fill only outWidth and outHeight without decoding
        // pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        val orientation = ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION)
        println("  $path: ${options.outWidth}x${options.outHeight}, EXIF orientation $orientation")
    }
}
