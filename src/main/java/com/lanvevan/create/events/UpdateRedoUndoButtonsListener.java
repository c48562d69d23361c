package com.lanvevan.create.events;

/**
 * Told each time the number of events that can be undone or redone changes, so the buttons can
 * follow it.
 */
public interface UpdateRedoUndoButtonsListener {

	public void updateRedoUndoButtonState(Integer undoRedoEventCount);

}
