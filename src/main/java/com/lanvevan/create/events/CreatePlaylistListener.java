package com.lanvevan.create.events;

import com.lanvevan.create.dto.PlaylistDTOParcelable;

/**
 * Receives the details of a new playlist once the user confirms them.
 */
public interface CreatePlaylistListener {

	public void createPlaylist(PlaylistDTOParcelable playlist);

}
