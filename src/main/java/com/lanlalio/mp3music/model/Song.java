/*
 * Holds one song row read from the media library. compareTo reads the static sortBy and sortOrder,
 * so changing either value changes how every later sort orders every list of songs. Equality and
 * hashing use only the library id, so copies of a song read by different queries still match in
 * contains and in hash sets.
 */
package com.lanlalio.mp3music.model;

/**
 * A song of the media library. The natural order follows the shared sortBy and sortOrder fields.
 */
public class Song implements Comparable<Song> {

    /** 0 sorts by title, 1 by date added. */
    public static int sortBy = 0;
    /** 0 ascending, 1 descending. */
    public static int sortOrder = 0;

    /**
     * The library's row id, which equals, hashCode and the play history all rely on.
     */
    private final long id;
    private String title;
    private final String artist;
    private final String album;
    private final long albumId;
    private String path;
    /**
     * The date_added column value, read only by compareTo.
     */
    private final long dateAdded;

    public Song(long id, String title, String artist, String album, long albumId, String path,
            long dateAdded) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.path = path;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int compareTo(Song other) {
        // Dates compare as numbers and titles alphabetically ignoring case; for example, "abba"
        // sorts before "Beatles".
        int result = sortBy == 1 ? Long.compare(dateAdded, other.dateAdded)
                : title.compareToIgnoreCase(other.title);
        // Descending order flips the sign: -1 for an older song becomes 1, so the newer song comes
        // first.
        return sortOrder == 1 ? -result : result;
    }

    /** Songs are the same song when their library ids are equal. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Song && ((Song) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
