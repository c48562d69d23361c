/*
 * Holds the progress of a replay run: which event is current, which sub-task within it is current
 * and how many sub-tasks it has, when the next task may start, and whether all events are done.
 * The constructor zeroes everything, and callers drive every value through the setters.
 */
package com.lanvevan.create.pojo;

public class ReplayTracker {

    private int currentEventCounter;
    private int currentEventSubTaskCounter;
    /**
     * Stays 0 until a caller sets it; nothing here keeps currentEventSubTaskCounter at or below
     * this bound.
     */
    private int maxEventSubTaskCounter;
    /**
     * Held as a long; 0 until a caller sets a start time.
     */
    private long startTimeForNextTask;
    private boolean areAllEventsPerformed;

    /**
     * The explicit zeroing matches Java's defaults for these fields, so a new tracker reads as
     * event 0, sub-task 0, not finished.
     */
    public ReplayTracker() {
        this.currentEventCounter = 0;
        this.currentEventSubTaskCounter = 0;
        this.maxEventSubTaskCounter = 0;
        this.startTimeForNextTask = 0;
        this.areAllEventsPerformed = false;
    }

    public int getCurrentEventCounter() {
        return currentEventCounter;
    }

    public void setCurrentEventCounter(int currentEventCounter) {
        this.currentEventCounter = currentEventCounter;
    }

    public int getCurrentEventSubTaskCounter() {
        return currentEventSubTaskCounter;
    }

    public void setCurrentEventSubTaskCounter(int currentEventSubTaskCounter) {
        this.currentEventSubTaskCounter = currentEventSubTaskCounter;
    }

    public int getMaxEventSubTaskCounter() {
        return maxEventSubTaskCounter;
    }

    public void setMaxEventSubTaskCounter(int maxEventSubTaskCounter) {
        this.maxEventSubTaskCounter = maxEventSubTaskCounter;
    }

    public long getStartTimeForNextTask() {
        return startTimeForNextTask;
    }

    public void setStartTimeForNextTask(long startTimeForNextTask) {
        this.startTimeForNextTask = startTimeForNextTask;
    }

    public boolean isAreAllEventsPerformed() {
        return areAllEventsPerformed;
    }

    public void setAreAllEventsPerformed(boolean areAllEventsPerformed) {
        this.areAllEventsPerformed = areAllEventsPerformed;
    }
}
