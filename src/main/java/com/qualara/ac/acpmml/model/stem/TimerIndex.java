package com.qualara.ac.acpmml.model.stem;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.acstem.i18n.ACStemMessages;

/**
 * The TimerIndex class stores the information of the timer.
 */
public class TimerIndex {
    private String field = "";
    private int startTimer = 0;
    private int endTimer = 0;
    private int timerCount = 0;

    /**
     * setField setStartTimer setEndTimer setTimerCount
     * <p/>
     * constructor
     *
     * @param field      - the timer field name
     * @param startTimer - the start time value
     * @param endTimer   - the end time value
     * @param isSTP      - it is STP model or not
     */
    public TimerIndex(String field, int startTimer, int endTimer, boolean isSTP) {
        // A null field throws NullPointerException from isEmpty before the model-type error can be
        // raised.
        super();
        // an empty field or a start time not before the end time makes the model invalid
        if (field.isEmpty() || startTimer >= endTimer) {
            // The error names the model type: "STP" when isSTP is true, otherwise "PPM".
            String mn = "PPM";
            if (isSTP) {
                mn = "STP";
            }
            throw new ACException(ACStemMessages.INVALID_STP_OR_PPM_MODEL, mn);
        }
        this.field = field;
        this.startTimer = startTimer;
        this.endTimer = endTimer;
        // The count includes both ends: start 5, end 7 gives 3. Since start must be below end, the
        // count is always at least 2.
        this.timerCount = this.endTimer - this.startTimer + 1;
    }

    /**
     * getTimer: timer
     *
     * @return the timer field name
     */
    public String getTimer() {
        return this.field;
    }

    /**
     * getStartTimer
     *
     * @return It is start time value for the time field
     */
    public int getStartTimer() {
        return this.startTimer;
    }

    /**
     * getEndTimer
     *
     * @return end time value from the time field
     */
    public int getEndTimer() {
        return this.endTimer;
    }

    /**
     * The count of the timer index The count is the number of the timer index
     * For example, if startTimer = 1, endTimer is 183, The timer count is 183
     *
     * @return int: the timer count
     */
    public int getTimerCount() {
        return this.timerCount;
    }

    /**
     * copyright
     *
     * @return String:
     */
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }
}
