package com.zalvevio.api.base.logging;

/**
 * Byte counts for used and limit; -1 in either marks the object invalid.
 */
public class UsageStat {
    public static final int KILO = 1024;
    public static final int MEGA = KILO * KILO;
    /**
     * 2^30 still fits in an int; any larger product must be widened to long first.
     */
    public static final int GIGA = MEGA * KILO;

    final long used, limit;

    public UsageStat(long used, long limit) {
        this.used = used;
        this.limit = limit;
    }

    /** Creates a new object with {@code used} and {@code limit} set to -1, which is an invalid state.
     */
    public UsageStat() {
        this(-1, -1);
    }

    /** Formats information bytes into readable format, see toString() of this class
     * for usage
     * @param bytes number of bytes
     * @return information byte size as readable String, i.e. 1023 Kib, 102.6 Kib, ...
     */
    public static String toHumanForm(long bytes) {
        final String s;
        // The cast to long comes before the multiply, since GIGA * GIGA overflows int. Values of 7
        // * 2^60 and above, close to Long.MAX_VALUE, print as "-".
        if (bytes >= 7 * (long) GIGA * GIGA) {
            s = "-";
        } else if (bytes >= GIGA) {
            s = format(bytes / ((double) GIGA)) + " Gib";
        } else if (bytes >= MEGA) {
            s = format(bytes / ((double) MEGA)) + " Mib";
        } else if (bytes >= KILO) {
            s = format(bytes / ((double) KILO)) + " Kib";
        } else {
            s = format(bytes) + " B";
        }
        return s;
    }

    private static String format(double v) {
        // Rounds to two places and drops a trailing ".0": 2048 gives "2 Kib", 1536 gives "1.5
        // Kib".
        return Double.toString(twoDecimals(v)).replaceFirst(".0$", "");
    }

    private static double twoDecimals(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /** Human understandable String output describing the state of this object, will return
     * a message when the UsageStat object is invalid.
     * This can happen when the actual usage data has not yet been populated
     * (e.g. the background thread has not yet ran)
     */
    @Override
    public String toString() {
        // Unlike isValid(), a zero limit counts as no information here.
        if (limit > 0) {
            return "USAGE : " + toHumanForm(used) + "/" + toHumanForm(limit);
        } else {
            return "No usage information available";
        }
    }

    public UsageStat max(UsageStat other) {
        //If other is null return the original object
        if (other == null) {
            return this;
        }
        long used = Math.max(this.used, other.used);
        // Used is the larger of the two, but limit is always taken from other, the newer sample.
        long limit = other.limit;
        return new UsageStat(used, limit);
    }

    public long getUsed() {
        return used;
    }
    public long getLimit() {
        return limit;
    }
    public boolean isValid() {
        return used >= 0 && limit >= 0;
    }

}
