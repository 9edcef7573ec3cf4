package com.cyderen.flutter_camera

/**
 * Steps of taking a still picture, followed by the capture callback.
 */
enum class CameraCaptureState {
    STATE_PREVIEW,
    STATE_WAITING_LOCK,
    STATE_WAITING_PRECAPTURE,
    STATE_WAITING_NON_PRECAPTURE,
    STATE_PICTURE_TAKEN
}
