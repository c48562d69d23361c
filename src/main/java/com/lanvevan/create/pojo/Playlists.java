/*
 * Keeps one process-wide list of playlists behind a lazily created singleton, and puts a blank
 * playlist entry at index 0 of that list.
 */
package com.lanvevan.create.pojo;

import com.lanvevan.create.dto.PlaylistDTOParcelable;

import java.util.ArrayList;
import java.util.List;

public class Playlists {

    private static Playlists playlists;
    private List<PlaylistDTOParcelable> playlistsList;

    private Playlists() {
        playlistsList = new ArrayList<>();
    }

    public static Playlists getInstance() {
        if(playlists == null) {
            playlists = new Playlists();
        }
        return playlists;
    }

    public List<PlaylistDTOParcelable> getPlaylistsList() {
        if(playlistsList == null) {
            playlistsList = new ArrayList<>();
        }
        // An empty or missing list gets one blank entry, so callers always receive at least one
        // element.
        if(playlistsList.isEmpty()) {
            playlistsList.add(0, new PlaylistDTOParcelable());
        }
        return playlistsList;
    }

    public void setPlaylistsList(List<PlaylistDTOParcelable> playlistsList) {
        this.playlistsList = playlistsList;
        if(this.playlistsList == null) {
            this.playlistsList = new ArrayList<>();
        }
        // Every assigned list gets a blank entry prepended, so a passed list of 3 becomes 4; the
        // caller's own list object is the one changed.
        this.playlistsList.add(0, new PlaylistDTOParcelable());
    }
}
