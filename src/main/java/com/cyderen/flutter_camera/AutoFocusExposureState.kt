package com.cyderen.flutter_camera

/**
 * How the preview focuses: continuously, or on the region tapped by the user.
 */
enum class AutoFocusExposureState {
    continuous,
    autoFocusExposure
}
