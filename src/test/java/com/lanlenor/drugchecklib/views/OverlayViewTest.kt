/*
 * Drives OverlayView under Robolectric and reads its private isBlue field by reflection. A call to
 * update with the third argument true sets blue at once. Calls with only the second argument true
 * leave it unset until a 1050 ms pause has passed.
 */
package com.lanlenor.drugchecklib.views

import com.lanlenor.drugcheckappalgorithm.DCFindResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class OverlayViewTest {
    @Test
    fun greenAtOnceAndBlueOnlyASecondAfterTheLastGreen() {
        val view = OverlayView(RuntimeEnvironment.getApplication())
        val isBlue = { ReflectionHelpers.getField<Boolean>(view, "isBlue") }
        val found = DCFindResult(true, 0, 1.0)

        view.update(found, false, true)
        assertEquals(true, isBlue())
        view.update(found, false, false)
        assertEquals(false, isBlue())
        view.update(DCFindResult(false, 0, 1.0), false, false)
        view.update(found, true, false)
        assertEquals(false, isBlue())

        // 1050 ms is just past the one second that the test's name states, which leaves 50 ms of
        // slack for timer coarseness.
        Thread.sleep(1050)
        view.update(found, true, false)
        assertEquals(true, isBlue())
    }
}
