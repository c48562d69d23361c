/*
 * Shows the user's playlists in a grid, with a loading state and an empty-list message, using the
 * grid, message and progress bar inherited from CustomBrowserGridView. The constructors create the
 * adapter and attach the click and scroll handlers. Callers then push data through setPlaylists,
 * which hands the list to the adapter and switches between the grid and the empty message. Tapping
 * position 0 starts PlaylistActivity in create mode, but only while a network is connected, and
 * otherwise shows an error dialog. Any other position opens that playlist by uuid and id, and a
 * fling pauses the adapter's image loading until scrolling settles.
 */
package com.lanvevan.create.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Messenger;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.lanvevan.create.R;
import com.lanvevan.create.activities.PlaylistActivity;
import com.lanvevan.create.adapters.PlaylistsBrowserViewAdapter;
import com.lanvevan.create.dto.PlaylistDTOParcelable;
import com.lanvevan.create.events.DeletePlaylistListener;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.widgets.CustomAlertDialogBuilder;

import java.util.List;

public class PlaylistsBrowserView extends CustomBrowserGridView {
	private PlaylistsBrowserViewAdapter playlistsBrowserViewAdapter;
	private Messenger messenger;
	private List<PlaylistDTOParcelable> playlists;

	public PlaylistsBrowserView(Context context) {
		super(context);
		initializeEverything();
		createHandlers();
	}

	public PlaylistsBrowserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeEverything();
		createHandlers();
	}

	private void initializeEverything() {
		// Both constructors call this before any setter can run, so messenger and playlists are
		// still null here and the adapter starts with null values. The real list arrives later
		// through setPlaylists.
		playlistsBrowserViewAdapter = new PlaylistsBrowserViewAdapter(
				getContext(), messenger, false);
		playlistsBrowserViewAdapter.setPlaylistsList(playlists);

		itemsGridView.setAdapter(playlistsBrowserViewAdapter);

		noItemsMsg.setText(getResources().getString(R.string.no_playlists));
	}

	private void createHandlers() {
		itemsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// position 0 creates a new playlist, any other opens the clicked playlist
				if (position == 0) {
					// check if there is internet connection
					if (isConnectedToInternet()) {
						Intent playlistIntent = new Intent(getContext(),
								PlaylistActivity.class);
						// The boolean extra marks a brand-new playlist, so no uuid or id is sent,
						// unlike the branch below.
						playlistIntent.putExtra("PLAYLIST_NEW_PARAM", true);
						getContext().startActivity(playlistIntent);
					} else {
						// The dialog shows the error text built from the create-playlist message,
						// with a single OK button that has no action, so the user stays on the
						// grid.
						createNoNetworkDialog(CommonUtils.getErrorReasonMsg(
								getContext(), 4,
								getResources().getString(R.string.error_create_playlist)));
					}
				} else {
					// The item is looked up by the raw grid position. Position 0 is already
					// handled above, so this branch relies on the adapter returning a
					// PlaylistDTOParcelable for every position above 0.
					PlaylistDTOParcelable playlist = (PlaylistDTOParcelable) ((Adapter) parent
							.getAdapter()).getItem(position);

					Intent playlistIntent = new Intent(getContext(),
							PlaylistActivity.class);
					playlistIntent.putExtra("PLAYLIST_UUID_PARAM",
							playlist.getUuid());
					playlistIntent.putExtra("PLAYLIST_ID_PARAM",
							playlist.getId());
					getContext().startActivity(playlistIntent);
				}
			}
		});

		itemsGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a fling pauses image loading. Both idle and touch-scroll fall to the else
				// branch, which resumes loading and fetches images for the items now on screen.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// do not load images of rec because we are scrolling
					((PlaylistsBrowserViewAdapter) view.getAdapter())
							.setScrolling(true);
				} else {
					((PlaylistsBrowserViewAdapter) view.getAdapter())
							.setScrolling(false);
					((PlaylistsBrowserViewAdapter) view.getAdapter())
							.loadImagesForVisbileItems();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

	}

	/**
	 * The progress bar stays up, with both the grid and the empty message hidden, until
	 * setPlaylists calls updateWidgets.
	 */
	public void setLoading() {
		loadingNextPageProgressBar.setVisibility(View.VISIBLE);
		noItemsMsg.setVisibility(View.GONE);
		itemsGridView.setVisibility(View.GONE);
	}

	/**
	 * A null list leaves the adapter's old data in place and shows the empty message. An empty
	 * list is still handed to the adapter, and it also shows the message.
	 */
	private void updateWidgets() {
		loadingNextPageProgressBar.setVisibility(View.GONE);

		if (playlists != null) {
			playlistsBrowserViewAdapter.setPlaylistsList(playlists);
			playlistsBrowserViewAdapter.notifyDataSetChanged();
		}

		if (playlists != null && !playlists.isEmpty()) {
			noItemsMsg.setVisibility(View.GONE);
			itemsGridView.setVisibility(View.VISIBLE);
		} else {
			noItemsMsg.setVisibility(View.VISIBLE);
			itemsGridView.setVisibility(View.GONE);
		}
	}

	private boolean isConnectedToInternet() {
		ConnectivityManager cm = (ConnectivityManager) getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, for example in airplane
		// mode, and that case is treated as offline.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			return true;
		}
		return false;
	}

	private void createNoNetworkDialog(String msg) {
		AlertDialog.Builder noInternetDialog = new CustomAlertDialogBuilder(
				getContext())
				.setTitle(
						getResources().getString(R.string.title_network_error))
				.setMessage(msg)
				.setPositiveButton(getResources().getString(R.string.ok), null);
		noInternetDialog.show();
	}

	public Messenger getMessenger() {
		return messenger;
	}

	public void setMessenger(Messenger messenger) {
		this.messenger = messenger;
	}

	public List<PlaylistDTOParcelable> getPlaylists() {
		return playlists;
	}

	/**
	 * This changes view visibility at once, so like any Android view update it must run on the UI
	 * thread.
	 */
	public void setPlaylists(List<PlaylistDTOParcelable> playlists) {
		this.playlists = playlists;
		updateWidgets();
	}

	/**
	 * The adapter exists from construction on, so this can be called at any time after the view is
	 * built.
	 */
	public void setDeletePlaylistListener(
			DeletePlaylistListener deletePlaylistListener) {
		playlistsBrowserViewAdapter
				.setDeletePlaylistListener(deletePlaylistListener);
	}

}
