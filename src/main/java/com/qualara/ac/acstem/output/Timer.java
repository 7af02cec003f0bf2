package com.qualara.ac.acstem.output;

/**
 * The time field of a spatio-temporal model and the first and last time index it was trained on.
 */
public class Timer {

    private final String name;
    private final int startTime;
    private final int endTime;

    public Timer(String name, int startTime, int endTime) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getName() {
        return name;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }
}
