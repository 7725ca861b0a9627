/*
 * Holds one track's file name, title, description and type, all fixed at construction; the player
 * shows the title and file name.
 */
package com.mirono.arisha;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String fileName;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String fileName, String title, String description, String type) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
