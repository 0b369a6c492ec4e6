package com.taltavex.musicreverser.Start;

/**
 * Created by SecondProcess in onCreate; the screen uses no member of it.
 */
public class ZipMusicFile {
}
