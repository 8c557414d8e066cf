/*
 * Holds a media-library playlist's id and its display name.
 */
package com.lanlalio.mp3music.model;

public class Playlist {

    /**
     * The playlist's row id in the media library; the name can change, but the id cannot.
     */
    private final long id;
    private String name;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
