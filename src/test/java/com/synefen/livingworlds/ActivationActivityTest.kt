/*
 * Robolectric tests of the activation screen against files served by the StandIn rule. Each launch
 * shows a code of three groups of four characters. Pressing Check reads activations.json and then
 * either stores the mapped device id and moves on to MyArtActivity, or shows a reason and enables
 * Check again. The check helper writes or deletes the served file before clicking and then waits
 * with settle, because the check does not run on the main thread.
 */
package com.synefen.livingworlds

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {
    @get:Rule val standIn = StandIn()
    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()

    private fun ActivationActivity.code() = findViewById<TextView>(R.id.activation_code).text.toString()

    /** Serves [activations] (none: 404), presses Check and returns the status once the check is over. */
    private fun ActivationActivity.check(activations: String?): String {
        // A null argument removes the file, so the server answers 404 and the check fails.
        if (activations == null) standIn.delete("activations.example/activations.json")
        else standIn.write("activations.example/activations.json", activations)
        val button = findViewById<Button>(R.id.check_activation)
        button.performClick()
        // Asserted straight after the click and before any settling, so Check is shown to be
        // disabled while a check is running.
        assertFalse(button.isEnabled)
        // The check is over once the button is enabled again (a failed check) or the activity is
        // finishing (an approved one).
        settle { button.isEnabled || isFinishing }
        return findViewById<TextView>(R.id.activation_status).text.toString()
    }

    private fun startedActivity(activity: ActivationActivity) =
        shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun showsTheSameCodeOnEveryLaunch() {
        val code = launch().code()
        // The allowed characters leave out I, O, 0 and 1.
        assertTrue(code, code.matches(Regex("[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}")))
        // A second launch with the same app state must show the same code, so the code is not
        // drawn anew on each launch.
        assertEquals(code, launch().code())
    }

    @Test
    fun approvedCodeSavesTheDeviceOpensMyArtAndLaterLaunchesSkipActivation() {
        val activity = launch()
        activity.check("""{"activations": {"${activity.code()}": "device_123"}}""")
        assertTrue(activity.isFinishing)
        assertEquals(MyArtActivity::class.java.name, startedActivity(activity))
        assertEquals("device_123", ActivationStore(app).getDeviceId())

        val relaunch = launch()
        // Once a device id is saved, a fresh launch finishes on its own and opens MyArtActivity
        // without any click.
        assertTrue(relaunch.isFinishing)
        assertEquals(MyArtActivity::class.java.name, startedActivity(relaunch))
    }

    @Test
    fun unapprovedChecksShowWhyAndEnableCheckAgain() {
        val activity = launch()
        val code = activity.code()
        // A table that maps only some other code gives the not-assigned message.
        assertEquals(app.getString(R.string.activation_not_assigned),
            activity.check("""{"activations": {"ABCD-EFGH-JKLM-X": "device_123"}}"""))
        val checkError = app.getString(R.string.activation_check_error)
        // The test's own code mapped to "device_12", a value the store does not accept on read,
        // gives the same check error as a 404, not the not-assigned message.
        assertEquals(checkError, activity.check("""{"activations": {"$code": "device_12"}}"""))
        assertEquals(checkError, activity.check(null))
        assertFalse(activity.isFinishing)
        // None of the failed checks stored a device id.
        assertNull(ActivationStore(app).getDeviceId())
    }
}
