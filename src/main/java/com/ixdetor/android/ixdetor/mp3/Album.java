/*
 * Extends Song with a private artist field and no methods of its own.
 */
package com.ixdetor.android.ixdetor.mp3;

public class Album extends Song {

    private String artist;
}
