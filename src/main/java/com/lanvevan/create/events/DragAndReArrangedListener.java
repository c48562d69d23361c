package com.lanvevan.create.events;

import java.util.List;

/**
 * Follows the reordering of items by dragging: onStartDrag when the user grabs the item at
 * itemPosition, onDraggedAndReArranged with the list in its new order once the item is dropped.
 */
public interface DragAndReArrangedListener {

	public void onStartDrag(int itemPosition);

	public void onDraggedAndReArranged(List<?> reArrangedObjects);

}
