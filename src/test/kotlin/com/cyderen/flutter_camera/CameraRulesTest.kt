/*
 * Covers the refusals and edge paths behind the calls: a missing permission, a surface not yet
 * shown, a tapped focus still in flight, precapture metering after a change of light, a camera
 * with no AF regions, and shakes with and without a tapped focus.
 */
package com.cyderen.flutter_camera

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import host.CameraSessionShadow
import host.Phone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules and error paths that the calls rest on. */
class CameraRulesTest : PluginTestBase() {
    private val tap = mapOf("dx" to 0.25, "dy" to 0.5)

    /**
     * 200 ms gives the camera time to open if it could; the reply must still be false.
     */
    private fun startCameraOpensNothing() {
        call("startCamera")
        engine.idleUntil(200)
        assertEquals(listOf(false), call("checkCameraRunAndAwake"))
    }

    @Test
    fun withoutCameraPermissionNothingOpens() {
        createView(cameraPermission = false)
        startCameraOpensNothing()
    }

    @Test
    fun beforeTheTextureIsAvailableNothingOpens() {
        createView(shown = false)
        startCameraOpensNothing()
    }

    @Test
    fun whileATappedFocusIsInFlightReqFocusAndTakePhotoFail() {
        start()
        // Pausing the camera looper leaves the first reqFocus's work queued, so it stays in flight
        // for the calls that follow.
        shadowOf(cameraThread()).pause()
        assertEquals(listOf(true), call("reqFocus", tap))
        assertEquals(listOf(false), call("reqFocus", tap))
        // takePhoto still replies true; the failure arrives later as a failedToTakeCapture call to
        // Dart.
        assertEquals(listOf(true), call("takePhoto"))
        engine.awaitCall("failedToTakeCapture")
        shadowOf(cameraThread()).unPause()
    }

    @Test
    fun aPhotoInChangedLightRunsPrecaptureOnceNotInTheTappedFocusPreview() {
        start()
        // With exposureConverged false, Phone reports AE as SEARCHING until a capture carrying
        // PRECAPTURE_TRIGGER_START runs. That capture sets it true and replays one preview frame.
        Phone.exposureConverged = false
        call("takePhoto")
        engine.awaitCall("succeededToTakeCapture")
        call("reqFocus", tap)
        flush()
        // After the tapped focus, the repeating preview request must carry TRIGGER_IDLE, not a
        // precapture start left over from the photo.
        val trigger = CameraSessionShadow.preview!!.request.get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER)
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE, trigger)
    }

    @Test
    fun withoutAfRegionsReqFocusIsRefused() {
        // afRegions = 0 sets the camera's CONTROL_MAX_REGIONS_AF to 0.
        start(afRegions = 0)
        assertEquals(listOf(false), call("reqFocus", tap))
    }

    @Test
    fun shakeReturnsOnlyATappedFocusToContinuousFocus() {
        start()
        engine.listen("flutter_camera_focused_state")
        Phone.shake()
        flush()
        // Under continuous focus, a shake sends no focus state at all.
        assertEquals(listOf<Any>(), events("flutter_camera_focused_state"))

        call("reqFocus", tap)
        flush()
        Phone.shake()
        flush()
        // CONTROL_AF_STATE_INACTIVE is what Phone's session reports for a request with
        // AF_TRIGGER_CANCEL.
        assertEquals(CaptureResult.CONTROL_AF_STATE_INACTIVE, events("flutter_camera_focused_state").last())
        val count = events("flutter_camera_focused_state").size
        // Once focus is continuous again, a further shake adds no event.
        Phone.shake()
        flush()
        assertEquals(count, events("flutter_camera_focused_state").size)
    }
}
