package com.branovex.abr.gen;

/**
 * One quality as the common ABR sees it: bitrate in bits per second and the picture size.
 */
public class Format {

    private int bitrate;
    private int width;
    private int height;

    public Format() {
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "Format{" + width + "x" + height + " @ " + bitrate + "}";
    }
}
