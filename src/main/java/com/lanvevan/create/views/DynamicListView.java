package com.lanvevan.create.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lanvevan.create.dto.RecordingMeta;
import com.lanvevan.create.events.DragAndReArrangedListener;
import com.lanvevan.create.events.ScrollStateChangedListener;

import java.util.List;

/**
 * ListView whose rows can be reordered by dragging. dragTheItem starts the drag of a row; while the
 * finger moves, that row's recording moves in the recordings list to the row under the finger, and
 * once the finger is lifted the listener receives the list in its new order. The recordings list
 * must be the same list the adapter shows.
 */
public class DynamicListView extends ListView {
	private List<RecordingMeta> recordings;
	private DragAndReArrangedListener dragAndReArrangedListener;
	private ScrollStateChangedListener scrollStateChangedListener;
	// Position the dragged recording had when the drag started, and the one it has now.
	// INVALID_POSITION when no drag is going on.
	private int dragStartPosition = INVALID_POSITION;
	private int draggedPosition = INVALID_POSITION;

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				scrollStateChangedListener.scrollStateChanged(scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
	}

	/**
	 * Starts dragging the row at position. The touch that called this goes on moving the row.
	 */
	public void dragTheItem(int position) {
		dragStartPosition = position;
		draggedPosition = position;
		// The parents must not take the following moves for their own scrolling.
		getParent().requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (draggedPosition == INVALID_POSITION) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			if (position != INVALID_POSITION && position != draggedPosition) {
				recordings.add(position, recordings.remove(draggedPosition));
				draggedPosition = position;
				((BaseAdapter) getAdapter()).notifyDataSetChanged();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean moved = draggedPosition != dragStartPosition;
			dragStartPosition = INVALID_POSITION;
			draggedPosition = INVALID_POSITION;
			// The list's own handling of this touch ends as cancelled, so the drop is not taken
			// for a click on the row.
			MotionEvent cancelEvent = MotionEvent.obtain(event);
			cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancelEvent);
			cancelEvent.recycle();
			if (moved) {
				dragAndReArrangedListener.onDraggedAndReArranged(recordings);
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	public void setRecordings(List<RecordingMeta> recordings) {
		this.recordings = recordings;
	}

	public void setDragAndReArrangedListener(DragAndReArrangedListener dragAndReArrangedListener) {
		this.dragAndReArrangedListener = dragAndReArrangedListener;
	}

	public void setScrollStateChangedListener(ScrollStateChangedListener scrollStateChangedListener) {
		this.scrollStateChangedListener = scrollStateChangedListener;
	}
}
