package com.lanvevan.create.events;

import com.lanvevan.create.dto.PlaylistDTOParcelable;

/**
 * Told when the user chooses to delete a playlist.
 */
public interface DeletePlaylistListener {

	public void onDeletePlaylist(PlaylistDTOParcelable playlist);

}
