/*
 * Implements the media3 Subtitle interface over a fixed list of timed cues. The constructor copies
 * the list, stores each cue's start and end side by side in interleavedTimes, and keeps a sorted
 * copy of all those times as the event times the player steps through. getCues scans every cue in
 * one linear pass for the given time. Cues without a set line get stacked line numbers so they do
 * not overlap.
 */
package app.subtitle;

import androidx.media3.common.util.Assertions;

import androidx.media3.common.text.Cue;

import androidx.media3.common.util.Util;

import androidx.media3.extractor.text.Subtitle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CueTimeline implements Subtitle {

    public final List<CueEntry> cues;
    public final long[] interleavedTimes;
    public final long[] sortedTimes;

    public CueTimeline(List<CueEntry> cues) {
        this.cues = Collections.unmodifiableList(new ArrayList<>(cues));

        // Cue i has its start at index 2i and its end at 2i+1. This array is indexed by cue, while
        // sortedTimes is indexed by event.
        interleavedTimes = new long[cues.size() * 2];
        for (int i = 0; i < cues.size(); i++) {
            CueEntry cue = cues.get(i);
            interleavedTimes[2 * i] = cue.startTime;
            interleavedTimes[2 * i + 1] = cue.endTime;
        }
        // Duplicates are kept: cues [0,2) and [2,5) give 0, 2, 2, 5, so the event count is 4.
        sortedTimes = Arrays.copyOf(interleavedTimes, interleavedTimes.length);
        Arrays.sort(sortedTimes);
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        // With inclusive false, this finds the first time strictly greater than timeUs. For times
        // 0, 2, 2, 5, a timeUs of 2 gives index 3; a timeUs of 5 gives 4, which is past the end
        // and so returns -1.
        int index = Util.binarySearchCeil(sortedTimes, timeUs, false, false);
        return index < sortedTimes.length ? index : -1;
    }

    @Override
    public long getEventTime(int index) {
        Assertions.checkArgument(index >= 0);
        Assertions.checkArgument(index < sortedTimes.length);
        return sortedTimes[index];
    }

    @Override
    public List<Cue> getCues(long timeUs) {
        List<Cue> applicableCues = new ArrayList<>();
        List<CueEntry> cuesWithUnsetLine = new ArrayList<>();

        for (int i = 0; i < cues.size(); i++) {
            // The start is inclusive and the end exclusive: a cue [2,5) is shown at 2 and at 4 but
            // not at 5.
            if (interleavedTimes[2 * i] <= timeUs && timeUs < interleavedTimes[2 * i + 1]) {
                CueEntry cue = cues.get(i);
                if (cue.cue.line == Cue.DIMEN_UNSET) {
                    cuesWithUnsetLine.add(cue);
                } else {
                    applicableCues.add(cue.cue);
                }
            }
        }

        // Cues without a line get lines -1, -2, ... in order of their start time
        Collections.sort(cuesWithUnsetLine, (a, b) -> Long.compare(a.startTime, b.startTime));
        // Negative line numbers count up from the bottom. The earliest-starting cue takes the
        // bottom line, and the sort is stable, so cues with equal starts keep their list order.
        for (int i = 0; i < cuesWithUnsetLine.size(); i++) {
            applicableCues.add(
                    cuesWithUnsetLine
                            .get(i)
                            .cue
                            .buildUpon()
                            .setLine(-1 - i, Cue.LINE_TYPE_NUMBER)
                            .build());
        }

        return applicableCues;
    }

    @Override
    public int getEventTimeCount() {
        return sortedTimes.length;
    }
}
