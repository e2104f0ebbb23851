/*
 * Checks CueTimeline over three overlapping CueEntry ranges, each given as a start and an end
 * time. It checks which cues are active at a time, their order and line placement, and which event
 * comes next after a given time.
 */
package app.subtitle

import androidx.media3.common.text.Cue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CueTimelineTest {
    private fun cue(text: String, line: Float = Cue.DIMEN_UNSET): Cue =
        Cue.Builder().setText(text).setLine(line, Cue.LINE_TYPE_NUMBER).build()

    @Test
    fun cuesAtATimeAndNextEventTime() {
        val timeline = CueTimeline(
            listOf(
                CueEntry(cue("top", 2f), 1_000_000, 3_000_000),
                CueEntry(cue("late"), 2_000_000, 4_000_000),
                CueEntry(cue("early"), 500_000, 2_500_000),
            ),
        )
        // At 2,000,000 all three cues are active. top has a set line and comes first; early and
        // late follow by start time.
        val cues = timeline.getCues(2_000_000)
        assertEquals(listOf("top", "early", "late"), cues.map { it.text.toString() })
        // Cues without a line are stacked upwards by start time.
        assertEquals(listOf(2f, -1f, -2f), cues.map { it.line })
        // late ends exactly at 4,000,000 and nothing is active there, so a cue's end is exclusive.
        assertEquals(emptyList<Cue>(), timeline.getCues(4_000_000))

        // Event times are the starts and ends. After 1,500,000 the next one is late's start at
        // 2,000,000.
        val next = timeline.getNextEventTimeIndex(1_500_000)
        assertEquals(2_000_000, timeline.getEventTime(next))
        // After 2,500,000, which is early's own end, the next event is top's end at 3,000,000, so
        // "next" is strictly later. Past the last end the index is -1.
        assertEquals(3_000_000, timeline.getEventTime(timeline.getNextEventTimeIndex(2_500_000)))
        assertEquals(-1, timeline.getNextEventTimeIndex(4_000_000))
    }
}
