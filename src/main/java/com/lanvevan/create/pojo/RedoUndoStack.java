/*
 * Holds an undo/redo event count and a stack of uncommitted events, and passes each count change
 * to an optional listener that updates the redo and undo button state.
 */
package com.lanvevan.create.pojo;

import com.lanvevan.create.events.UpdateRedoUndoButtonsListener;

import java.util.Stack;

public class RedoUndoStack {

    Integer undoRedoEventCount;
    Stack<UncommittedEvent> latest5Events;
    UpdateRedoUndoButtonsListener updateRedoUndoButtonsListener = null;

    /**
     * The constructor stores the count without calling the listener, so button state is not
     * refreshed until the first setter call.
     */
    public RedoUndoStack(Integer undoRedoEventCount, Stack<UncommittedEvent> latest5Events, UpdateRedoUndoButtonsListener updateRedoUndoButtonsListener) {
        this.undoRedoEventCount = undoRedoEventCount;
        this.latest5Events = latest5Events;
        this.updateRedoUndoButtonsListener = updateRedoUndoButtonsListener;
    }

    public Integer getUndoRedoEventCount() {
        return undoRedoEventCount;
    }

    public void setUndoRedoEventCount(Integer undoRedoEventCount) {

        this.undoRedoEventCount = undoRedoEventCount;

        // With no listener the count still changes but nothing is notified; the listener receives
        // the newly stored value, which may be null.
        if(updateRedoUndoButtonsListener != null) {

            updateRedoUndoButtonsListener.updateRedoUndoButtonState(this.undoRedoEventCount);
        }
    }


    public Stack<UncommittedEvent> getLatest5Events() {
        return latest5Events;
    }

    /**
     * Replacing the stack does not notify the listener; only the count setter does.
     */
    public void setLatest5Events(Stack<UncommittedEvent> latest5Events) {
        this.latest5Events = latest5Events;
    }
}
