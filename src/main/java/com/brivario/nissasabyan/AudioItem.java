package com.brivario.nissasabyan;

/**
 * One track of a playlist. trackType tells TrackResolver how to reach path ("url" or "file").
 */
public class AudioItem {
    public String title;
    public String description;
    public String path;
    public String trackType;

    /**
     * The constructor takes path first, unlike the field order.
     */
    public AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
