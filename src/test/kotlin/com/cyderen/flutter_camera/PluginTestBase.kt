package com.cyderen.flutter_camera

import android.Manifest
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import host.FlutterEngineStandIn
import host.Phone
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Joins the plug-in to the engine stand-in as the engine does, and talks to it as Dart does. */
@RunWith(RobolectricTestRunner::class)
abstract class PluginTestBase {
    protected lateinit var engine: FlutterEngineStandIn

    protected fun createView(cameraPermission: Boolean = true, afRegions: Int = 1, shown: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        if (cameraPermission) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        Phone.setUp(afRegions)
        engine = FlutterEngineStandIn(app)
        engine.attach(FlutterCameraPlugin())
        val view = engine.createView("flutter_camera_view", 0, null).getView() as TextureView
        // Without a SurfaceTexture the TextureView is not available, which
        // beforeTheTextureIsAvailableNothingOpens relies on.
        if (shown) view.setSurfaceTexture(SurfaceTexture(0))
    }

    protected fun call(method: String, arguments: Any? = null) = engine.call("flutter_camera_channel", method, arguments)

    protected fun start(afRegions: Int = 1) {
        createView(afRegions = afRegions)
        call("startCamera")
        // check fails the test if the camera is not running within idleUntil's default 5000 ms.
        check(engine.idleUntil { call("checkCameraRunAndAwake") == listOf(true) })
    }

    /**
     * Keeps the order in which the platform sent each message on that channel.
     */
    protected fun events(channel: String) = engine.received.filter { it.first == channel }.map { it.second }

    /**
     * Several loopers may be named CameraBackground; the highest thread id picks the newest.
     */
    protected fun cameraThread(): Looper = ShadowLooper.getAllLoopers().filter { it.thread.name == "CameraBackground" }.maxBy { it.thread.id }

    /** Runs what the camera thread and then the platform thread have waiting. */
    protected fun flush() {
        // The camera thread runs first so that anything its work posts to the main looper runs in
        // this same flush.
        shadowOf(cameraThread()).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
