/*
 * An immutable track, set once in the constructor: the main screen shows title, downloads file and
 * shows description in its info dialog.
 */
package com.dorberen.dangdut_koplo_mp3_offline_vita_alvia;

/**
 * One track of a playlist: its file's URL, title, description and type.
 */
public class AudioItem {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
