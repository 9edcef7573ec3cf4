/*
 * Each test gets a fresh engine, phone and view from PluginTestBase, then acts as Dart would. It
 * calls a method on flutter_camera_channel and checks the one-element reply list, waits for the
 * platform's calls to Dart with awaitCall, or listens on an event channel and reads the events the
 * engine recorded. A null reply means notImplemented.
 */
package com.cyderen.flutter_camera

import android.graphics.BitmapFactory
import android.hardware.camera2.CaptureResult
import androidx.exifinterface.media.ExifInterface
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** One test for each call and event channel, from the engine attaching the plug-in to Dart's calls. */
class CameraCallsTest : PluginTestBase() {
    @Test
    fun createdViewSaysCameraApiReady() {
        createView()
        // onCameraApiReady carries an empty string as its arguments.
        assertEquals("", engine.awaitCall("onCameraApiReady"))
    }

    @Test
    fun startCameraOpensTheCameraOnTheShownView() {
        createView()
        assertEquals(listOf(true), call("isTextureViewAvailable"))
        assertEquals(listOf(false), call("checkCameraRunAndAwake"))
        // startCamera replies at once while the camera opens on its own thread, so the next step
        // polls until checkCameraRunAndAwake turns true.
        assertEquals(listOf(null), call("startCamera"))
        assertTrue(engine.idleUntil { call("checkCameraRunAndAwake") == listOf(true) })
    }

    @Test
    fun takePhotoSavesTheImageAndAQuarterSizePreviewUprightForTheHeldPosture() {
        start()
        // A reading of y = -9.81 gives ORIENTATION_ROTATE_270, which both saved files are expected
        // to carry.
        Phone.holdUpsideDown()
        assertEquals(listOf(true), call("takePhoto"))
        val files = engine.awaitCall("succeededToTakeCapture") as Map<*, *>
        val (image, preview) = listOf(files["imageFile"], files["previewFile"]).map { File(it as String) }
        assertTrue(image.exists() && preview.exists())
        val (imageSize, previewSize) = listOf(image, preview).map {
            BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(it.path, this) }
        }
        // 1600x1200 is the larger of the two JPEG sizes Phone offers. The preview's 400x300 is a
        // quarter of each side.
        assertEquals(listOf(1600, 1200), listOf(imageSize.outWidth, imageSize.outHeight))
        assertEquals(listOf(400, 300), listOf(previewSize.outWidth, previewSize.outHeight))
        for (file in listOf(image, preview)) {
            assertEquals(ExifInterface.ORIENTATION_ROTATE_270.toString(), ExifInterface(file.path).getAttribute(ExifInterface.TAG_ORIENTATION))
        }
    }

    @Test
    fun reqFocusIsAccepted() {
        start()
        assertEquals(listOf(true), call("reqFocus", mapOf("dx" to 0.25, "dy" to 0.5)))
    }

    @Test
    fun focusedStateStreamSendsAfStatesWhileDartListens() {
        start()
        engine.listen("flutter_camera_focused_state")
        call("reqFocus", mapOf("dx" to 0.5, "dy" to 0.5))
        // flush runs the camera thread and then the main thread, so the AF state has reached the
        // sink before it is read.
        flush()
        assertEquals(listOf(CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED), events("flutter_camera_focused_state"))

        // After cancel the sink is null and post drops events, so the count stays at 1.
        engine.cancel("flutter_camera_focused_state")
        call("reqFocus", mapOf("dx" to 0.5, "dy" to 0.5))
        flush()
        assertEquals(1, events("flutter_camera_focused_state").size)
    }

    @Test
    fun accelerationStreamSendsTheMagnitude() {
        start()
        engine.listen("flutter_camera_acceleration")
        // sqrt(3² + 4² + 12²) = sqrt(169) = 13.
        Phone.accelerate(3f, 4f, 12f)
        assertEquals(listOf(13.0), events("flutter_camera_acceleration"))
    }

    @Test
    fun stopCameraClosesTheCamera() {
        start()
        // The thread is taken before stopping, because cameraThread() picks the newest looper by
        // name and could pick another one later.
        val cameraThread = cameraThread().thread
        assertEquals(listOf(null), call("stopCamera"))
        assertEquals(listOf(false), call("checkCameraRunAndAwake"))
        // Closing the device is what ends the camera thread.
        assertTrue(engine.idleUntil { !cameraThread.isAlive })
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        createView()
        // "flash" has no handler case, so the reply is null.
        assertNull(call("flash"))
    }
}
