// Stand-in for the ironSource LevelPlay SDK (host of the custom adapters, not served by any registry): a banner size in dp, and the width of the container it goes in.
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize(320, 50);
    public static final ISBannerSize LARGE = new ISBannerSize(320, 90);
    public static final ISBannerSize RECTANGLE = new ISBannerSize(300, 250);

    private final int width;
    private final int height;
    /** The container the host places the banner in; adaptive banners take its width. */
    public ContainerParams containerParams;

    public ISBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.containerParams = new ContainerParams(width);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static class ContainerParams {
        private final int width;

        public ContainerParams(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }
    }
}
