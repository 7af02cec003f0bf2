/*
 * Lists the seven days with 1-based values from SUNDAY = 1 to SATURDAY = 7. Callers can look a day
 * up by its number, step to the previous or next day with wrap-around, and get all names as
 * strings. The convertors in this package use fromValue to turn a calendar day number into a
 * constant, and nextDayOfWeek to keep the weekday in step while walking forward one day or one
 * hour block at a time.
 */
package com.qualara.ac.actimeseries.datetime;

/**
 * The enum class to represent the day of week.
 *
 */
public enum DayOfWeek {
    SUNDAY(1),
    MONDAY(2),
    TUESDAY(3),
    WEDNESDAY(4),
    THURSDAY(5),
    FRIDAY(6),
    SATURDAY(7);

    // integer value of the enum, 1-based
    private int val;

    private DayOfWeek(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    /**
     * Scans values() in order and compares each number. Any number outside 1..7, such as 0 or 8,
     * finds no match and returns null.
     */
    public static DayOfWeek fromValue(int val) {
        for (DayOfWeek v : values()) {
            if (val == v.getVal()) {
                return v;
            }
        }
        return null;
    }

    /**
     * Gets the previous day of week.
     * @param curDay DO NOT NULL
     */
    public static DayOfWeek prevDayOfWeek(DayOfWeek curDay) {
        DayOfWeek result = null;
        // Wraps around, so SUNDAY gives SATURDAY. A null argument makes the switch on an enum
        // throw NullPointerException. The default branch is not reached by any of the seven
        // constants.
        switch (curDay) {
        case SUNDAY:
            result = DayOfWeek.SATURDAY;
            break;
        case MONDAY:
            result = DayOfWeek.SUNDAY;
            break;
        case TUESDAY:
            result = DayOfWeek.MONDAY;
            break;
        case WEDNESDAY:
            result = DayOfWeek.TUESDAY;
            break;
        case THURSDAY:
            result = DayOfWeek.WEDNESDAY;
            break;
        case FRIDAY:
            result = DayOfWeek.THURSDAY;
            break;
        case SATURDAY:
            result = DayOfWeek.FRIDAY;
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Gets the next day of week.
     * @param curDay DO NOT NULL
     */
    public static DayOfWeek nextDayOfWeek(DayOfWeek curDay) {
        DayOfWeek result = null;
        // Wraps around, so SATURDAY gives SUNDAY, which lets callers loop across week boundaries.
        switch (curDay) {
        case SUNDAY:
            result = DayOfWeek.MONDAY;
            break;
        case MONDAY:
            result = DayOfWeek.TUESDAY;
            break;
        case TUESDAY:
            result = DayOfWeek.WEDNESDAY;
            break;
        case WEDNESDAY:
            result = DayOfWeek.THURSDAY;
            break;
        case THURSDAY:
            result = DayOfWeek.FRIDAY;
            break;
        case FRIDAY:
            result = DayOfWeek.SATURDAY;
            break;
        case SATURDAY:
            result = DayOfWeek.SUNDAY;
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * values() keeps declaration order and toString is not overridden, so the result is the
     * constant names from "SUNDAY" to "SATURDAY".
     */
    public static String[] allStringValues() {
        DayOfWeek[] values = DayOfWeek.values();
        String[] result = new String[values.length];
        int index = 0;
        for (DayOfWeek v : values) {
            result[index] = v.toString();
            ++index;
        }
        return result;
    }
}
