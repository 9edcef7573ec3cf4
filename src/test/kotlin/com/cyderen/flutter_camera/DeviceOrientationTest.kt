/*
 * Feeds DeviceOrientation's listener hand-built sensor events and checks both the EXIF orientation
 * it keeps and the magnitudes it passes on. A second test checks that CompareSizesByArea compares
 * areas beyond the Int range.
 */
package com.cyderen.flutter_camera

import android.hardware.Sensor
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class DeviceOrientationTest {
    private val magnitudes = mutableListOf<Double>()
    /**
     * Collects every magnitude the callback receives, in order.
     */
    private val deviceOrientation = DeviceOrientation { magnitudes.add(it) }

    private fun read(type: Int, x: Float, y: Float, z: Float): Int {
        deviceOrientation.eventListener.onSensorChanged(SensorEventBuilder.newBuilder(SensorBuilder.newBuilder().setType(type).build(), floatArrayOf(x, y, z)).build())
        return deviceOrientation.getCustomOrientation()
    }

    @Test
    fun postureFollowsGravityAndTheMagnitudeIsPassedOn() {
        assertEquals(ExifInterface.ORIENTATION_UNDEFINED, deviceOrientation.getCustomOrientation())
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, read(Sensor.TYPE_ACCELEROMETER, 1f, 9.8f, 2f))
        // Here z dominates, so the phone is lying flat and the previous ROTATE_90 stays.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, read(Sensor.TYPE_ACCELEROMETER, 0f, 1f, 9.8f))
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, read(Sensor.TYPE_ACCELEROMETER, 0f, -9.8f, 0f))
        assertEquals(ExifInterface.ORIENTATION_NORMAL, read(Sensor.TYPE_ACCELEROMETER, 9.8f, 0f, 0f))
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, read(Sensor.TYPE_ACCELEROMETER, -9.8f, 0f, 0f))
        // A magnetometer event is ignored: the orientation stays ROTATE_180 and no magnitude is
        // added.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, read(Sensor.TYPE_MAGNETIC_FIELD, 0f, 40f, 0f))
        read(Sensor.TYPE_ACCELEROMETER, 3f, 4f, 12f)
        assertEquals(13.0, magnitudes.last(), 1e-6)
        // Six accelerometer readings, the flat one included, each add a magnitude; the
        // magnetometer reading adds none.
        assertEquals(6, magnitudes.size)
    }

    @Test
    fun sizesCompareByAreaBeyondIntRange() {
        // 50000 × 50000 = 2.5e9, which exceeds Int's 2147483647; the Long product keeps the
        // difference positive.
        assertTrue(CompareSizesByArea().compare(Size(50000, 50000), Size(640, 480)) > 0)
    }
}
