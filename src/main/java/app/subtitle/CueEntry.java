package app.subtitle;

import androidx.media3.common.text.Cue;

/**
 * One cue of a CueTimeline with its start and end time in microseconds.
 */
public final class CueEntry {
    public final Cue cue;
    public final long startTime;
    public final long endTime;

    /**
     * Stores the cue and both times as given; 1.5 s is 1_500_000.
     */
    public CueEntry(Cue cue, long startTime, long endTime) {
        this.cue = cue;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
