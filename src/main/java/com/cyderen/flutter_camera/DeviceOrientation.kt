package com.cyderen.flutter_camera

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.exifinterface.media.ExifInterface

/**
 * Follows the phone's posture from the accelerometer, and passes on the magnitude of each
 * acceleration in m/s².
 */
class DeviceOrientation(private val onAcceleration: (Double) -> Unit) {
    @Volatile
    private var orientation = ExifInterface.ORIENTATION_UNDEFINED

    /**
     * Fed by both the accelerometer and the magnetometer; only the accelerometer is read.
     */
    val eventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (event.sensor.type != Sensor.TYPE_ACCELEROMETER) return
            val (x, y, z) = event.values
            onAcceleration(Math.sqrt((x * x + y * y + z * z).toDouble()))

            // Lying flat, gravity runs along z and tells no posture: the last one stays.
            if (Math.abs(z) > Math.max(Math.abs(x), Math.abs(y))) return
            orientation = if (Math.abs(y) >= Math.abs(x)) {
                if (y > 0) ExifInterface.ORIENTATION_ROTATE_90 else ExifInterface.ORIENTATION_ROTATE_270
            } else {
                if (x > 0) ExifInterface.ORIENTATION_NORMAL else ExifInterface.ORIENTATION_ROTATE_180
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        }
    }

    /**
     * The EXIF orientation that makes a back camera's picture upright in the current posture, or
     * ORIENTATION_UNDEFINED before any accelerometer reading.
     */
    fun getCustomOrientation(): Int {
        return orientation
    }
}
