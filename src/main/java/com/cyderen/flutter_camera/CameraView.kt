/*
 * Shows a Camera2 preview from the first camera the CameraManager lists as a Flutter platform
 * view, and handles commands from Dart over a method channel. startCamera registers the motion
 * sensors, creates a JPEG ImageReader and opens the camera. The device callback then builds the
 * preview session and starts a repeating preview request. takePhoto drives a state machine in
 * camera2Callback (focus lock, an optional exposure precapture, then a still capture). The JPEG
 * arrives in the ImageReader listener, which writes a full-size file and a quarter-size file to
 * the cache and sends both paths back. Tap-to-focus and a motion threshold switch between a
 * region-based autofocus mode and continuous autofocus. All steps share previewRequestBuilder,
 * captureSession and mState, so a trigger set on the builder must be reset before later builds.
 */
package com.cyderen.flutter_camera

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.OrientationEventListener
import android.view.Surface
import android.view.TextureView
import android.view.View
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Arrays
import java.util.Collections
import java.util.UUID

/**
 * Camera view controlled by flutter.
 */
class CameraView(context: Context, id: Int, messenger: BinaryMessenger, creationParams: Map<String, Any>?) : PlatformView, MethodChannel.MethodCallHandler,
        ActivityAware {
    /**
     * Width cap passed to chooseOptimalSize. Of the two caps, only this width cap changes that
     * method's result.
     */
    private val MAX_PREVIEW_WIDTH = 1280
    private val MAX_PREVIEW_HEIGHT = 720
    /**
     * The surface returned by getView and used as the preview output. cameraStart does its camera
     * setup only once this view's surface is available.
     */
    private val textureView = TextureView(context)
    /**
     * Set in onAttachedToActivity; no other code here reads it.
     */
    private var baseActivity: Activity? = null
    private val baseContext = context
    /**
     * Carries commands from Dart and the events sent back: onCameraApiReady,
     * succeededToTakeCapture and failedToTakeCapture. The name must match the channel on the Dart
     * side.
     */
    private val methodChannel = MethodChannel(messenger, "flutter_camera_channel")
    /**
     * Set in stateCallback.onOpened and cleared by onDisconnected and stopCamera. checkAndReqAwake
     * returns true only when this, imageReader and captureSession are all non-null.
     */
    private var cameraDevice: CameraDevice? = null
    /**
     * Assigned in onConfigured once the preview session exists. Every focus and capture step calls
     * through this session.
     */
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    /**
     * Stays null until startBackgroundThread runs. Preview and trigger callbacks are delivered on
     * its thread.
     */
    private var backgroundHandler: Handler? = null
    private var backgroundThread: HandlerThread? = null

    /**
     * Only autoFocusExposure lets the motion listener in init cancel a tap focus and go back to
     * continuous autofocus.
     */
    private var autoFocusExposureState = AutoFocusExposureState.continuous

    /**
     * Normalized tap position from the last completed reqFocus. unlockFocus replays it after a
     * capture, and null means continuous autofocus is in use.
     */
    private var lastFocusX: Double? = null
    private var lastFocusY: Double? = null
    /**
     * Counts results seen in the waiting states. camera2Callback checks it before incrementing, so
     * the seventh waiting result forces a capture. Example: counts 0 through 5 pass the check,
     * while 6 exceeds MAX_WAITING_COUNT.
     */
    private var waitingCount = 0
    private val MAX_WAITING_COUNT = 5
    /**
     * Half the side of the tap metering square, in active-array pixels, so the square is 100 by
     * 100.
     */
    private val halfTouchRectRange = 50
    /**
     * Set on the tap-focus request so that focusCallback can tell when that request has completed.
     */
    private val FOCUS_TAG = "FOCUS_TAG"

    /**
     * Loaded in init for cameraIdList[0], the same id that openCamera opens.
     */
    private lateinit var characteristics: CameraCharacteristics

    /**
     * A shared, mutable builder. Each build() takes a snapshot of its current values, so a
     * trigger, region or tag set for one request carries into later builds unless it is
     * overwritten.
     */
    private lateinit var previewRequestBuilder: CaptureRequest.Builder
    /**
     * Built once in onConfigured with continuous autofocus. unlockFocus, the focus failure path
     * and the motion handler resume this request, so later builder changes do not reach it.
     */
    private lateinit var previewRequest: CaptureRequest

    /**
     * The current step of the still-capture sequence, read by camera2Callback.process on each
     * result.
     */
    private var mState = CameraCaptureState.STATE_PREVIEW

    private lateinit var mSensorManager: SensorManager

    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null
    /**
     * Created in init. Its listener is registered in cameraStart and unregistered in stopCamera.
     */
    private lateinit var deviceOrientation: DeviceOrientation

    /**
     * A tap focus is cancelled when the value passed to the DeviceOrientation callback is above
     * this.
     */
    private val threshMoveDevice = 14.715

    /**
     * True from the start of reqFocus until the focus request completes or fails. takePhoto and
     * reqFocus refuse to run while it is set.
     */
    private var manualFocusEngaged = false

    /**
     * The largest JPEG output size by area. It sizes the ImageReader and, scaled by one quarter,
     * the preview file.
     */
    private var largestImageSize: Size? = null

    companion object {
        @JvmStatic
        private fun chooseOptimalSize(choices: Array<Size>, textureViewWidth: Int, textureViewHeight: Int, maxWidth: Int, maxHeight: Int, aspectRatio: Size): Size {
            val w = aspectRatio.width
            val h = aspectRatio.height
            val estWidth = Math.min(w, maxWidth)
            // The multiplication comes before the integer division so that precision is lost only
            // once, at the final truncation.
            val estHeight = estWidth * h / w
            return Size(estWidth, estHeight)
        }
    }


    /**
     * Get the flutter view
     */
    override fun getView() : View {
        return this.textureView
    }

    /**
     * Unused.
     */
    override fun dispose() {

    }

    private fun zoom() {
        print("Not implemented")
    }

    /**
     * Attached to both the repeating preview request and the one-shot trigger requests, so it sees
     * every frame. In STATE_PREVIEW and STATE_PICTURE_TAKEN it only publishes the autofocus state.
     */
    private val camera2Callback = object : CameraCaptureSession.CaptureCallback() {

        private fun process(result: CaptureResult) {
            val afState = result.get(CaptureResult.CONTROL_AF_STATE)

            // Posted to the main looper because results arrive on the background thread. A missing
            // autofocus state is published as 0.
            Handler(Looper.getMainLooper()).post {
                focusedStateStream.post(afState ?: 0)
            }

            // A cap on the sequence: once the count is past the limit, the capture goes ahead
            // whatever the autofocus and exposure states are. The count grows only in the waiting
            // states and is reset in captureStillPicture.
            if (waitingCount > MAX_WAITING_COUNT) {
                captureStillPicture()
                return
            }

            when (mState) {

                // Once autofocus reports a lock, whether focused or not, the still is captured at
                // once if exposure has converged or is not reported. Otherwise the precapture
                // sequence runs first.
                CameraCaptureState.STATE_WAITING_LOCK -> {
                    waitingCount += 1
                    println("state waiting lock")
                    // A total result with no AF state means the device reports no autofocus, so
                    // there is nothing to wait for. A partial result may not carry it yet.
                    if (afState == null && result is TotalCaptureResult) {
                        captureStillPicture()
                    } else if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                            afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                        if (aeState == null ||
                                aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            captureStillPicture()
                        } else {
                            runPrecaptureSequence()
                        }
                    }
                }

                // Waits until exposure enters PRECAPTURE or FLASH_REQUIRED, or reports no state,
                // which shows that the trigger has taken effect. The next state then waits for it
                // to leave PRECAPTURE.
                CameraCaptureState.STATE_WAITING_PRECAPTURE -> {
                    waitingCount += 1
                    println("waiting precapture")
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        mState = CameraCaptureState.STATE_WAITING_NON_PRECAPTURE
                    }
                }

                // The still is captured on the first result where exposure is no longer in
                // PRECAPTURE.
                CameraCaptureState.STATE_WAITING_NON_PRECAPTURE -> {
                    waitingCount += 1
                    println("waiting not precapture")
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        captureStillPicture()
                    }
                }
                else -> {
                    // shut the compiler up
                }
            }
        }

        // Partial results are processed too, so a state can advance before the total result
        // arrives. Each one also counts toward waitingCount.
        override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult) {
            super.onCaptureProgressed(session, request, partialResult)
            process(partialResult)
        }

        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            super.onCaptureCompleted(session, request, result)
            process(result)
        }

    }

    /**
     * A [CameraDevice.StateCallback] is used to receive updates about the state of a camera device.
     */
    private val stateCallback = object : CameraDevice.StateCallback() {

        /**
         * Called as soon as the camera has been opened; starts the preview session.
         */
        override fun onOpened(cameraDevice: CameraDevice) {
            this@CameraView.cameraDevice = cameraDevice
            createCameraPreviewSession()
        }

        // Closes the device and drops the reference. captureSession and imageReader keep their
        // values.
        override fun onDisconnected(cameraDevice: CameraDevice) {
            cameraDevice.close()
            this@CameraView.cameraDevice = null
        }

        // The error code is not examined; an error is handled the same as a disconnect.
        override fun onError(cameraDevice: CameraDevice, error: Int) {
            onDisconnected(cameraDevice)
        }

        // Runs after the device has finished closing, for example after stopCamera closes it, and
        // stops the background thread.
        override fun onClosed(camera: CameraDevice) {
            stopBackgroundThread()
        }
    }

    /**
     * We receive calls from flutter dart code.
     */
    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        // Dispatches Dart commands. Each branch replies on result once, and unknown methods reply
        // notImplemented.
        when (methodCall.method) {
            "startCamera" -> cameraStart(methodCall, result)
            "takePhoto" -> {
                // A still capture is refused while a tap focus is in progress, because both use
                // the shared builder and session.
                if (manualFocusEngaged) {
                    println("failed because of manual focus engaging")
                    failedToTakeCapture()
                } else {
                    lockFocus(methodCall)
                }
                // This reply only confirms the request. The photo outcome arrives later as a
                // succeededToTakeCapture or failedToTakeCapture event.
                result.success(true)
            }
            "checkCameraRunAndAwake" -> checkAndReqAwake(methodCall, result)
            "reqFocus" -> reqFocus(methodCall.arguments<Map<String, Double>>()!!, result)
            "zoom" -> {
                zoom()
                result.notImplemented()
            }
            "stopCamera" -> stopCamera(methodCall, result)
            "isTextureViewAvailable" -> result.success(isTextureViewAvailable())
            else -> result.notImplemented()
        }
    }

    /**
     * Records the focus mode and the tap position that unlockFocus and the motion listener act on.
     * Passing continuous with nulls clears the tap.
     */
    fun changeFocusState(nextState: AutoFocusExposureState, dx: Double?, dy: Double?) {
        autoFocusExposureState = nextState
        lastFocusX = dx
        lastFocusY = dy
    }

    private fun isTextureViewAvailable(): Boolean {
        return textureView.isAvailable
    }

    /**
     * Start the camera preview.
     */
    private fun cameraStart(methodCall: MethodCall, result: MethodChannel.Result) {
        // Both sensors feed the same listener, which stopCamera removes with a single unregister
        // call.
        mSensorManager.registerListener(deviceOrientation.eventListener, accelerometer, SensorManager.SENSOR_DELAY_UI)
        mSensorManager.registerListener(deviceOrientation.eventListener, magnetometer, SensorManager.SENSOR_DELAY_UI)

        // When the texture is not ready, no reader is created and the camera is not opened. Dart
        // can poll isTextureViewAvailable and call startCamera again.
        if (textureView.isAvailable) {

            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            if (map == null) {
                result.success(null)
            }

            // For still image captures, we use the largest available size.
            val outputSizes = map!!.getOutputSizes(ImageFormat.JPEG)
            // Picks the JPEG output size with the largest area, as compared by CompareSizesByArea.
            largestImageSize = Collections.max(Arrays.asList<Size>(*outputSizes), CompareSizesByArea())

            // Up to two images can be held at once. A null handler delivers the listener on the
            // looper of the thread that calls this, here the main thread that runs onMethodCall.
            imageReader = ImageReader.newInstance(largestImageSize!!.width, largestImageSize!!.height, ImageFormat.JPEG, 2).apply {
                setOnImageAvailableListener({

                    // Restores the preview that captureStillPicture stopped before the slow
                    // decoding and file writing begin.
                    unlockFocus()

                    var imageFileStream: FileOutputStream? = null
                    var previewFileStream: FileOutputStream? = null
                    // acquireLatestImage returns the newest queued image and drops any older ones.
                    val img = imageReader?.acquireLatestImage()

                    if (img == null) {
                        println("failed to capture, image is empty")
                        failedToTakeCapture()
                    } else {

                        // A JPEG image holds its compressed bytes in a single plane, so the bytes
                        // are written as they are.
                        val buffer = img.planes[0].buffer
                        val bytes = ByteArray(buffer.capacity())
                        buffer.get(bytes)

                        // One UUID names both files so that the full image and its preview can be
                        // paired.
                        val uuid = UUID.randomUUID().toString()
                        val saveFileDir = File(baseContext.cacheDir.toString() + "/" + "Captures")
                        saveFileDir.mkdirs()

                        val imageFile = File(saveFileDir, "$uuid.jpg")
                        val previewFile = File(saveFileDir, "${uuid}_preview.jpg")

                        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, null)
                        // The preview is a quarter of the capture size on each side. Example:
                        // 4000x3000 gives 1000x750.
                        val previewSize = Size((largestImageSize!!.width * 0.25).toInt(), (largestImageSize!!.height * 0.25).toInt())
                        val previewBitmap = Bitmap.createScaledBitmap(bitmap, previewSize.width, previewSize.height, false)
                        val previewOutputStream = ByteArrayOutputStream()
                        previewBitmap.compress(Bitmap.CompressFormat.JPEG, 90, previewOutputStream)

                        var savedSuccess = true

                        try {

                            imageFileStream = FileOutputStream(imageFile)
                            imageFileStream.write(bytes)

                            // The orientation tag is read from the full file and copied to the
                            // preview, because Bitmap.compress writes no EXIF data of its own.
                            val originalExif = ExifInterface(imageFile.path)

                            previewFileStream = FileOutputStream(previewFile)
                            previewFileStream.write(previewOutputStream.toByteArray())

                            val previewExif = ExifInterface(previewFile.path)
                            previewExif.setAttribute(ExifInterface.TAG_ORIENTATION, originalExif.getAttribute(ExifInterface.TAG_ORIENTATION))
                            previewExif.saveAttributes()

                            // The success event is posted only after both files have been written
                            // and the tag copied.
                            Handler(Looper.getMainLooper()).post {
                                methodChannel.invokeMethod("succeededToTakeCapture", mapOf(
                                        "imageFile" to imageFile.path,
                                        "previewFile" to previewFile.path))
                            }


                        } catch (e: Exception) {
                            // Any exception during writing or EXIF handling turns the result into
                            // a failedToTakeCapture event.
                            savedSuccess = false
                        }

                        if (!savedSuccess) {
                            println("failed to save a picture")
                            failedToTakeCapture()
                        }

                        // The image is returned to the reader on both the success and failure
                        // paths. With only two slots, images that are never closed would stop new
                        // ones from arriving.
                        buffer.clear()
                        img.close()
                        imageFileStream?.close()
                        previewFileStream?.close()
                    }

                }, null)
            }

            openCamera()

        }
        // This runs even when the texture is not available yet, so the thread exists before any
        // capture calls. A thread that an earlier call started is kept.
        if (backgroundThread == null) startBackgroundThread()

        result.success(null)
    }

    /**
     * Capture a still picture. This method is called from [camera2Callback] once the
     * focus lock started by [lockFocus] has progressed far enough.
     */
    private fun captureStillPicture() {
        println("captureStillPicture!!")
        // STATE_PICTURE_TAKEN makes camera2Callback stop advancing, and waitingCount is reset for
        // the next capture. mState stays in this state until unlockFocus sets it back.
        mState = CameraCaptureState.STATE_PICTURE_TAKEN
        waitingCount = 0
        try {
            // If the device, reader or session is missing, a failure event is sent without
            // building a request.
            if (cameraDevice == null || imageReader == null || captureSession == null) {
                failedToTakeCapture()
                return
            }

            // This is the CaptureRequest.Builder that we use to take a picture.
            val captureBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(imageReader!!.surface)
            }

            // If no AF mode is available, request continuous picture focus
            val afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
            // Continuous-picture autofocus is set only when the camera lists no autofocus modes or
            // only OFF. Otherwise the still-capture template's default mode is used.
            if (afModes == null || afModes.isEmpty() || (afModes.size == 1 && afModes[0] == CaptureRequest.CONTROL_AF_MODE_OFF)) {
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            }
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)

            // Maps each orientation code from getCustomOrientation to a fixed number of degrees;
            // codes outside 0 to 6 give 180. Example: code 1 gives 270, and with a back camera at
            // a sensor orientation of 90 that becomes a JPEG orientation of (90+270+360)%360 = 0.
            val currentRotation = when(deviceOrientation.getCustomOrientation()) {

                0 -> {
                    180
                }
                1 -> {
                    270
                }
                2 -> {
                    180
                }
                3 -> {
                    90
                }
                4 -> {
                    180
                }
                5 -> {
                    180
                }
                6 -> {
                    0
                }
                else -> {
                    180
                }
            }

            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation(characteristics, currentRotation))

            captureBuilder.set(CaptureRequest.JPEG_QUALITY, 90.toByte())
            captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)

            val stillPictureCallback = object : CameraCaptureSession.CaptureCallback() {

                override fun onCaptureCompleted(session: CameraCaptureSession,
                                                request: CaptureRequest,
                                                result: TotalCaptureResult) {
                }
            }

            captureSession!!.apply {
                // Stopping the repeating preview lets the still request run next. The preview is
                // restarted by unlockFocus in the ImageReader listener.
                stopRepeating()
                capture(captureBuilder.build(), stillPictureCallback, null)
            }

        } catch (e: CameraAccessException) {
            println("failed to take picture")
            e.printStackTrace()
            unlockFocus()
            failedToTakeCapture()
        }

    }

    private fun stopCamera(methodCall: MethodCall, result: MethodChannel.Result) {
        // The sensor listener is removed first. Closing the device later triggers onClosed, which
        // stops the background thread.
        mSensorManager.unregisterListener(deviceOrientation.eventListener)

        captureSession?.apply {
            close()
            captureSession = null
        }
        cameraDevice?.apply {
            close()
            cameraDevice = null
        }
        imageReader?.apply {
            close()
            imageReader = null
        }

        result.success(null)
    }

    private fun failedToTakeCapture() {
        // Posted to the main looper because Flutter channel calls must be made on the platform
        // main thread, and failures can be reported from the background thread.
        Handler(Looper.getMainLooper()).post {
            methodChannel.invokeMethod("failedToTakeCapture", "")
        }
    }

    /**
     * Checks is fluttered view up and alive.
     */
    private fun checkAndReqAwake(methodCall: MethodCall, result: MethodChannel.Result) {
        // True only once the device, the reader and the configured session all exist.
        result.success(cameraDevice != null && imageReader != null && captureSession != null)
    }

    private fun reqFocus(args: Map<String, Double>, result: MethodChannel.Result?) {

        // The reply is false while another tap focus is still waiting for its request to complete.
        if (manualFocusEngaged) {
            println("now focusing")
            result?.success(false)
            return
        }

        // Check is auto focus can be used
        val afAvailableCount = characteristics.get<Int>(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)
        if (afAvailableCount == null || afAvailableCount < 1) {
            println("auto focus is not available")
            result?.success(false)
            return
        }

        // Check is auto exposure can be used
        val aeAvailableCount = characteristics.get<Int>(CameraCharacteristics.CONTROL_MAX_REGIONS_AE)
        if (aeAvailableCount == null || aeAvailableCount < 1) {
            println("auto exposure is not available")
            result?.success(false)
            return
        }

        // Set before any request is sent. It is cleared when the tagged request completes or
        // fails, or when sending the requests throws.
        manualFocusEngaged = true
        val focusCallback = object : CameraCaptureSession.CaptureCallback() {

            override fun onCaptureCompleted(session: CameraCaptureSession,
                                            request: CaptureRequest,
                                            result: TotalCaptureResult) {
                super.onCaptureCompleted(session, request, result)

                // The builder keeps FOCUS_TAG after this request, so later builds also carry it.
                // This callback, however, only sees the requests it was passed with.
                if (request.tag == FOCUS_TAG) {
                    manualFocusEngaged = false
                    // Resumes the preview from the builder, which now holds auto mode and the tap
                    // region. The failure branch resumes the continuous previewRequest instead.
                    captureSession?.setRepeatingRequest(previewRequestBuilder.build(),
                            camera2Callback, backgroundHandler)
                    // Records the tap and switches to autoFocusExposure, so that enough motion
                    // cancels this focus and unlockFocus can replay it.
                    changeFocusState(AutoFocusExposureState.autoFocusExposure, args["dx"], args["dy"])

                }
            }

            override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                super.onCaptureFailed(session, request, failure)
                manualFocusEngaged = false
                captureSession?.setRepeatingRequest(previewRequest, camera2Callback, backgroundHandler)
            }
        }

        val sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        // The axes are swapped: dy scales the width and (1 - dx) scales the height. Example: an
        // array of 4000x3000 with dx 0.25 and dy 0.5 gives y=2000 and x=2250, so the square starts
        // at left 1950 and top 2200.
        val y = (sensorArraySize!!.width() * args["dy"]!!).toInt()
        val x = (sensorArraySize.height() * (1.0 - args["dx"]!!)).toInt()
        // Each edge is raised to at least 0 and lowered to at most right (or bottom) minus the
        // rectangle's side, so the region stays inside the active array.
        val leftCoord = Math.max(0, y - halfTouchRectRange).coerceAtMost(sensorArraySize.right - 2 * halfTouchRectRange)
        val topCoord = Math.max(0, x - halfTouchRectRange).coerceAtMost(sensorArraySize.bottom - 2 * halfTouchRectRange)
        val focusRect = MeteringRectangle(
                leftCoord,
                topCoord,
                2 * halfTouchRectRange, 2 * halfTouchRectRange, MeteringRectangle.METERING_WEIGHT_MAX)

        println(focusRect)

        try {
            captureSession!!.apply {
                // First sends an IDLE trigger to clear any earlier trigger, then an AF START
                // request with the region, auto mode and the tag. The trigger is then reset to
                // IDLE so later builds do not start autofocus again.
                stopRepeating()
                previewRequestBuilder.apply {
                    set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
                }
                capture(previewRequestBuilder.build(),
                        camera2Callback, backgroundHandler)

                previewRequestBuilder.apply {
                    set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(focusRect))

                    set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                    set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
                    set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
                    setTag(FOCUS_TAG)


                }

                capture(previewRequestBuilder.build(), focusCallback, backgroundHandler)
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE)

            }

        } catch (e: Exception) {
            println("failed to req focus")
            manualFocusEngaged = false
        }
        result?.success(true)
    }

    /**
     * Creates a new [CameraCaptureSession] for camera preview.
     */
    private fun createCameraPreviewSession() {
        try {
            // Returns silently if the texture surface is not ready.
            val texture = textureView.surfaceTexture ?: return

            // We configure the size of default buffer to be the size of camera preview we want
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return

            val outputSizes = map.getOutputSizes(ImageFormat.JPEG)
            val largest = Collections.max(Arrays.asList<Size>(*outputSizes), CompareSizesByArea())

            val choices = map.getOutputSizes(SurfaceTexture::class.java)
            // Because of how chooseOptimalSize works, the preview size follows the aspect ratio of
            // the largest JPEG size, with its width capped at MAX_PREVIEW_WIDTH.
            val previewSize = chooseOptimalSize(choices, MAX_PREVIEW_HEIGHT, MAX_PREVIEW_WIDTH,
                    MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT, largest)

            println(previewSize)

            texture.setDefaultBufferSize(previewSize.width, previewSize.height)

            // This is the output Surface we need to start preview.
            val surface = Surface(texture)

            // We set up a CaptureRequest.Builder with the output Surface.
            previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                    .apply {
                        addTarget(surface)
                    }

            // Here, we create a CameraCaptureSession for camera preview.
            cameraDevice?.createCaptureSession(listOf(surface, imageReader?.surface), object : CameraCaptureSession.StateCallback() {

                override fun onConfigured(session: CameraCaptureSession) {
                    // The device may have been closed or disconnected while the session was being
                    // configured.
                    if (cameraDevice == null) return

                    // When the session is ready, we start displaying the preview.
                    this@CameraView.captureSession = session

                    try {

                        previewRequestBuilder.apply {
                            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                            set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                        }

                        previewRequest = previewRequestBuilder.build()

                        // The preview starts only if the background handler exists. onOpened runs
                        // on the main looper after cameraStart has returned, and by then
                        // cameraStart has already started the thread.
                        backgroundHandler?.apply {
                            captureSession?.setRepeatingRequest(previewRequest, camera2Callback, backgroundHandler)
                            changeFocusState(AutoFocusExposureState.continuous, null, null)
                        }

                    } catch (e: CameraAccessException) {
                        Log.e("erfs", e.toString())
                    }

                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                }
            }, null)

        } catch (e: CameraAccessException) {
            Log.e("erf", e.toString())
        }

    }


    /**
     * Opens the first camera reported by the [CameraManager].
     */
    private fun openCamera() {
        val manager = baseContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // Uses the first listed id, matching the characteristics loaded in init.
            val cameraId = manager.cameraIdList[0]

            // Check permissions to open camera
            if (ContextCompat.checkSelfPermission(baseContext, android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Camera permission is only checked here, not requested. Without it the camera is
                // not opened and no error is reported.
                return
            }

            // Open the camera resource
            manager.openCamera(cameraId, stateCallback, null)

        } catch (e: Exception) {
            println("failed to open camera")
            e.printStackTrace()
        }
    }

    /**
     * Starts a background thread and its [Handler].
     */
    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread?.start()

        // Handlers built on this looper run the capture callbacks off the main thread.
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    /**
     * Stops the background thread and its [Handler].
     */
    private fun stopBackgroundThread() {
        backgroundThread?.apply {
            // quitSafely lets messages already queued run first. join(1) waits at most one
            // millisecond, and the fields are then cleared whether or not the thread has finished.
            quitSafely()
            try {
                join(1)
                backgroundThread = null
                backgroundHandler = null
            } catch (e: InterruptedException) {
                println("failed to join background thread")
                e.printStackTrace()
            }
        }
    }

    /**
     * Lock the focus as the first step for a still image capture.
     */
    private fun lockFocus(methodCall: MethodCall) {
        println("lock focus")
        try {
            // The START trigger stays in the builder, so later builds repeat it until unlockFocus
            // or reqFocus overwrites it.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)

            // The state is set before the request is sent so that its first result is handled as
            // STATE_WAITING_LOCK.
            mState = CameraCaptureState.STATE_WAITING_LOCK
            captureSession!!.apply {
                capture(previewRequestBuilder.build(), camera2Callback,
                        backgroundHandler)
            }
        } catch (e: Exception) {
            println("failed to lock focus")
            e.printStackTrace()
            // If the request cannot be sent, the state goes back to preview and Dart receives a
            // failure event.
            mState = CameraCaptureState.STATE_PREVIEW
            failedToTakeCapture()
        }

    }

    /**
     * Run the precapture sequence for capturing a still image. This method is called from
     * [camera2Callback] after [lockFocus] when the exposure has not converged yet.
     */
    private fun runPrecaptureSequence() {
        try {
            // This is how to tell the camera to trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            // Tell camera2Callback to wait for the precapture sequence to be set.
            mState = CameraCaptureState.STATE_WAITING_PRECAPTURE
            captureSession!!.capture(previewRequestBuilder.build(), camera2Callback,
                    backgroundHandler)
            // The trigger goes back to IDLE so later builds from the shared builder do not restart
            // precapture.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE)
        } catch (e: CameraAccessException) {
            println("error with precapture")
        }

    }

    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished.
     */
    private fun unlockFocus() {
        try {
            // Stops the repeating preview before the focus state is changed.
            captureSession!!.stopRepeating()

            // If a tap position is stored, continuous preview resumes and reqFocus runs again at
            // the same spot, so the tap focus survives the capture.
            if (lastFocusX != null && lastFocusY != null) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                captureSession!!.setRepeatingRequest(previewRequest, camera2Callback, backgroundHandler)
                reqFocus(mapOf("dx" to lastFocusX!!, "dy" to lastFocusY!!), null)
            }
            else {
                // Cancelling the trigger releases the autofocus lock that lockFocus started.
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
                captureSession!!.capture(previewRequestBuilder.build(), camera2Callback,
                        backgroundHandler)

                // After this, the camera will go back to the normal state of preview.
                previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)

                // Resumes previewRequest as it was built in onConfigured, so the builder values
                // set just above only affect later builds.
                captureSession!!.setRepeatingRequest(previewRequest, camera2Callback, backgroundHandler)

                changeFocusState(AutoFocusExposureState.continuous, null, null)
            }

        } catch (e: Exception) {
            println("failed to unlock focus")
            e.printStackTrace()
        } finally {
            // Runs on every path, so the state machine returns to preview even if unlocking threw.
            mState = CameraCaptureState.STATE_PREVIEW
        }

    }

    /**
     * Retrieves the JPEG orientation from the specified screen rotation.
     *
     * @param c The [CameraCharacteristics] to query for the device rotation.
     * @param deviceOrientation The screen orientation
     * @return The JPEG orientation (one of 0, 90, 180 and 270)
     */
    private fun getJpegOrientation(c: CameraCharacteristics, deviceOrientation: Int): Int {
        var deviceOrientation = deviceOrientation
        // An unknown orientation applies no rotation.
        if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) return 0

        // A missing sensor orientation is treated as 90.
        val sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90

        // Round device orientation to a multiple of 90
        deviceOrientation = (deviceOrientation + 45) / 90 * 90

        // Reverse device orientation for front-facing cameras
        val facingFront = c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        // Example of a front camera: a sensor orientation of 270 with a device at 90 gives
        // (270-90+360)%360 = 180.
        if (facingFront) deviceOrientation = -deviceOrientation

        // Calculate desired JPEG orientation relative to camera orientation to make
        // the image upright relative to the device orientation
        return (sensorOrientation + deviceOrientation + 360) % 360
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Keeps the activity from the binding; no code here uses it.
        baseActivity = binding.getActivity()
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

    }

    override fun onDetachedFromActivity() {

    }

    init {
        // The handler is registered before the ready event is posted, so calls that Dart makes in
        // response are received.
        this.methodChannel.setMethodCallHandler(this)
        Handler(Looper.getMainLooper()).post {
            this.methodChannel.invokeMethod("onCameraApiReady", "")
        }

        mSensorManager = baseContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // getDefaultSensor returns null when the device has no such sensor, so these fields can be
        // null.
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

        // Each value from DeviceOrientation is published to accelerationStream. Above
        // threshMoveDevice, and only while a tap focus is active, autofocus is cancelled and
        // continuous preview resumes.
        deviceOrientation = DeviceOrientation {
            accelerationStream.post(it)
            if (it > threshMoveDevice && autoFocusExposureState == AutoFocusExposureState.autoFocusExposure) {
                try {
                    captureSession!!.stopRepeating()
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
                    captureSession!!.capture(previewRequestBuilder.build(), camera2Callback, backgroundHandler)

                    // After this, the camera will go back to the normal state of preview.
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)

                    captureSession!!.setRepeatingRequest(previewRequest, camera2Callback, backgroundHandler)

                    changeFocusState(AutoFocusExposureState.continuous, null, null)
                } catch (e: Exception) {
                    println("af trigger idle set error")
                }
            }
        }

        val manager = baseContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraId = manager.cameraIdList[0]
        // Read once at construction. cameraStart, reqFocus and captureStillPicture rely on it
        // being loaded before any method call.
        characteristics = manager.getCameraCharacteristics(cameraId)
    }
}
