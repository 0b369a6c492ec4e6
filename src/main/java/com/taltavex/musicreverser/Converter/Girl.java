package com.taltavex.musicreverser.Converter;

/**
 * One format of the start screen: its name and the header image that SecondProcess shows.
 */
public class Girl {
    private final String name;
    private final int idDrawable;

    public Girl(String name, int idDrawable) {
        this.name = name;
        this.idDrawable = idDrawable;
    }

    public String getName() {
        return name;
    }

    public int getIdDrawable() {
        return idDrawable;
    }
}
