/*
 * Checks the status-bar text and tone derived from a FlowRun and the flow's file name.
 */
package console

import ge.devtool.app.ui.chrome.StatusTone
import org.junit.Assert.assertEquals
import org.junit.Test

class StatusTest {
    @Test
    fun runTextAndToneFollowTheRunState() {
        val running = FlowRun(RunState.Running, startedAt = 10_000L)
        // Elapsed is now minus startedAt shown as m:ss: 75000 − 10000 = 65000 ms gives 1:05, and
        // 3735000 − 10000 gives 62:05 with no hours.
        assertEquals("Running · login.yaml · 1:05", buildRunText(running, "login.yaml", 75_000L))
        assertEquals("Running · flow · 62:05", buildRunText(running, null, 3_735_000L))
        // A now before startedAt, or the default start time, shows 0:00.
        assertEquals("Running · flow · 0:00", buildRunText(running, null, 9_000L))
        assertEquals("Running · flow · 0:00", buildRunText(FlowRun(RunState.Running), null, 75_000L))
        assertEquals("Passed · login.yaml · 1.50s", buildRunText(FlowRun(RunState.Passed, durationMs = 1_500L), "login.yaml", 0L))
        assertEquals("Failed · exit 2", buildRunText(FlowRun(RunState.Failed, error = "exit 2"), null, 0L))
        // Errors are cut to 60 characters.
        assertEquals("Failed · " + "e".repeat(60), buildRunText(FlowRun(RunState.Failed, error = "e".repeat(80)), null, 0L))
        assertEquals("Idle", buildRunText(null, "login.yaml", 0L))

        // Running shares the Off tone with no run.
        assertEquals(StatusTone.Off, toneFor(RunState.Running))
        assertEquals(StatusTone.Pass, toneFor(RunState.Passed))
        assertEquals(StatusTone.Fail, toneFor(RunState.Failed))
        assertEquals(StatusTone.Off, toneFor(null))
    }
}
