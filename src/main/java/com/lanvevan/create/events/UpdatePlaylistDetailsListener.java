package com.lanvevan.create.events;

import com.lanvevan.create.dto.PlaylistDTOParcelable;

/**
 * Receives a playlist whose details the user has edited and confirmed.
 */
public interface UpdatePlaylistDetailsListener {

	public void updatePlaylistDetails(PlaylistDTOParcelable playlist);

}
