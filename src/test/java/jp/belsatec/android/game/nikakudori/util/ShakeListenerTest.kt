/*
 * Feeds ShakeListener synthetic accelerometer events under Robolectric, with x flipping sign on
 * each event, and counts how often the callback runs for a threshold of 30.
 */
package jp.belsatec.android.game.nikakudori.util

import android.hardware.Sensor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ShakeListenerTest {
    @Test
    fun shakeNeedsThePowerAndMoreThanTenEventsSinceTheLast() {
        var shakes = 0
        val listener = ShakeListener(30.0f)
        listener.setCallback { shakes++ }
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        fun move(x: Float, times: Int) = repeat(times) { i ->
            listener.onSensorChanged(SensorEventBuilder.newBuilder(sensor, floatArrayOf(if (i % 2 == 0) x else -x, 0f, 0f)).build())
        }
        // Thirty events of 20 never fire the callback; one of 40 then does.
        move(20f, 30)
        assertEquals(0, shakes)
        move(40f, 1)
        assertEquals(1, shakes)
        move(40f, 10)
        assertEquals(1, shakes)
        // Ten events after a shake are ignored; the eleventh fires again.
        move(40f, 1)
        assertEquals(2, shakes)
    }
}
