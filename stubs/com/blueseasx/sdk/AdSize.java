// Stand-in for the BlueSea ads SDK (not served by any registry): a banner's size in dp.
package com.blueseasx.sdk;

public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
