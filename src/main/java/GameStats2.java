import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Records in-game statistics and computes an overall player score out of 1000.
 * Maintains both per-round values and session-wide totals.
 */
public final class GameStats2 {

    /** Session-wide cumulative statistics. Index 15 counts the entries added to index 14, for its average. */
    private static int[] sessionStats = new int[22];
    /** Per-round statistics, merged into the session totals by commitRound. */
    private static int[] roundStats = new int[22];
    /** Latest computed overall score (0-1000). */
    private static int cachedScore = 0;
    /** Queue of event codes (1 or 2) raised when round stats are recorded. */
    private static Vector pendingEvents = new Vector(16);

    /**
     * Internal stat recording routine.
     *
     * @param statIndex index into the stats arrays
     * @param value     delta value to add
     * @param isRound   true = add to round stats, false = add to session stats
     * @param mode      session stats are only updated when this is 0
     */
    private static final void recordStat(int statIndex, int value, boolean isRound, int mode) {
        if (isRound) {
            roundStats[statIndex] += value;
            if (statIndex == 2 || statIndex == 8 || statIndex == 7 || statIndex == 16
                    || statIndex == 3 || statIndex == 5 || statIndex == 4 || statIndex == 6) {
                // Events are queued only for round recording; session merges through commitRound
                // never queue any.
                pendingEvents.addElement(new Integer(2));
            } else if (statIndex == 19 || statIndex == 21 || statIndex == 20) {
                pendingEvents.addElement(new Integer(1));
            }
            if (statIndex == 14) {
                // Index 15 counts how many entries went into index 14, so that getStat can return
                // an average for it.
                roundStats[15]++;
            }
        } else if (mode == 0) {
            if (statIndex == 14) {
                // During a merge this adds 1, not the round's count, so the session average treats
                // each round's sum as a single entry.
                sessionStats[15]++;
            }
            sessionStats[statIndex] += value;
        }
    }

    /**
     * Add a value to the specified round stat.
     *
     * @param statIndex index into the stats arrays
     * @param value     amount to add
     */
    public static final void addStat(int statIndex, int value) {
        recordStat(statIndex, value, true, -1);
    }

    /**
     * Retrieve a stat value.
     *
     * @param statIndex index into the stats arrays
     * @param isRound   true = round total, false = session total
     * @return current value (average computed for index 14)
     */
    public static final int getStat(int statIndex, boolean isRound) {
        int avg;
        if (isRound) {
            avg = roundStats[statIndex];
            if (statIndex == 14 && roundStats[15] > 0) {
                // Integer division truncates the average toward zero; with no entries, the raw sum
                // is returned instead.
                avg /= roundStats[15];
            }
        } else {
            avg = sessionStats[statIndex];
            if (statIndex == 14 && sessionStats[15] > 0) {
                avg /= sessionStats[15];
            }
        }
        return avg;
    }

    /**
     * Returns the score stored by the last commit or reset.
     *
     * @return score 0-1000
     */
    public static final int getCachedScore() {
        return cachedScore;
    }

    /**
     * Compute overall score out of 1000 from weighted sum of stats.
     *
     * @return score value 0-1000
     */
    public static final int computeScore() {
        return Math.max(0, Math.min(
                (500 + getStat(2, false) * -125) + getStat(3, false) * -10
                        + getStat(4, false) * -80 + getStat(5, false) * -20
                        + getStat(6, false) * -100 + getStat(8, false) * -10
                        + getStat(7, false) * -20 + getStat(16, false) * -5
                        + getStat(14, false) * sessionStats[15] + getStat(19, false) * 25
                        + getStat(20, false) * 25 + getStat(21, false) * 25,
                1000));
    }

    /**
     * Derive a rating index from the current score.
     *
     * @return 0 for at least 75 percent of the maximum score, 1 for at least 25 percent, else 2
     */
    public static final int getRating() {
        int score = computeScore();
        int rating = 0;
        // For example, a score of 740 gives 74 percent, which yields a rating of 1.
        if ((score = score * 100 / 1000) >= 75) {
            rating = 0;
        } else if (score >= 25) {
            rating = 1;
        } else {
            rating = 2;
        }
        return rating;
    }

    /**
     * Merge round stats into session totals.
     *
     * @param mode 0 = store the score and merge; other values leave the session totals unchanged.
     */
    public static final void commitRound(int mode) {
        if (mode == 0) {
            // The score is stored before the merge, so it reflects the session totals without this
            // round.
            cachedScore = computeScore();
        }
        for (int i = 0; i < sessionStats.length; i++) {
            // Index 15 is skipped because recordStat already counts it alongside index 14; index
            // 14 is merged only if the round actually recorded entries for it.
            if (i != 15 && (i != 14 || getStat(15, true) != 0)) {
                recordStat(i, roundStats[i], false, mode);
            }
        }
    }

    /**
     * Reset round-specific stats and event queue.
     */
    public static final void resetRound() {
        // The event queue is cleared together with the round stats, so events from a discarded
        // round are never polled.
        roundStats = new int[22];
        pendingEvents.removeAllElements();
    }

    /**
     * Reset all stats including session totals.
     */
    public static final void resetAll() {
        resetRound();
        sessionStats = new int[22];
        // With all totals at zero, the computed score is the base value of 500.
        cachedScore = computeScore();
    }

    /**
     * Serialise session stats to stream.
     */
    public static final void save(DataOutputStream out) throws IOException {
        // The format is exactly 22 ints in index order, and load must read the same count.
        for (int i = 0; i < sessionStats.length; i++) {
            out.writeInt(sessionStats[i]);
        }
    }

    /**
     * Load session stats from stream.
     */
    public static final void load(DataInputStream in) throws IOException {
        for (int i = 0; i < sessionStats.length; i++) {
            sessionStats[i] = in.readInt();
        }
    }

    /**
     * Pop the oldest pending event from the queue (FIFO).
     *
     * @return event type code, or 0 if queue is empty
     */
    public static final int pollEvent() {
        if (pendingEvents.size() > 0) {
            int event = ((Integer) pendingEvents.elementAt(0)).intValue();
            pendingEvents.removeElementAt(0);
            return event;
        }
        return 0;
    }
}
