// Stand-in for the AscendX interstitial ad source (no SDK is named or served): loads on a thread of
// its own, answered from the placements published to this stand-in's ad server; a loaded ad is
// shown once, on a screen of its own.
package com.ascendx.ads;

import java.util.HashSet;
import java.util.Set;

public class AscendXInterstitialAd {
    public static final int ERROR_NO_FILL = 204;
    public static final int ERROR_NOT_READY = 301;
    /** The network round trip of a load. */
    private static final long LOAD_MILLIS = 50;

    /** The ad server: the placements that hold an ad. */
    private static final Set<String> SERVER = new HashSet<>();
    private static AscendXInterstitialAd onScreen;

    private ShowListener showListener;
    private boolean ready = true;

    public interface LoadListener {
        void onLoaded(AscendXInterstitialAd ad);

        void onFailed(int code, String message);
    }

    public interface ShowListener {
        void onDisplayed();

        void onImpression();

        void onClicked();

        void onClosed();

        void onShowFailed(int code, String message);
    }

    private AscendXInterstitialAd() {
    }

    /** Stand-in for the ad server's side: gives the placement an ad. */
    public static synchronized void publish(String placementId) {
        SERVER.add(placementId);
    }

    /** Stand-in for the screen: the ad now shown, or null. */
    public static synchronized AscendXInterstitialAd onScreen() {
        return onScreen;
    }

    /** Loads an ad for the placement and answers on the loader's thread. */
    public static void load(String placementId, LoadListener listener) {
        new Thread(() -> {
            try {
                Thread.sleep(LOAD_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean filled;
            synchronized (AscendXInterstitialAd.class) {
                filled = SERVER.contains(placementId);
            }
            if (filled) {
                listener.onLoaded(new AscendXInterstitialAd());
            } else {
                listener.onFailed(ERROR_NO_FILL, "no ad for placement " + placementId);
            }
        }, "ascendx-loader").start();
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public void show(ShowListener listener) {
        synchronized (this) {
            if (!ready) {
                listener.onShowFailed(ERROR_NOT_READY, "ad already shown");
                return;
            }
            ready = false;
            showListener = listener;
        }
        synchronized (AscendXInterstitialAd.class) {
            onScreen = this;
        }
        listener.onDisplayed();
        listener.onImpression();
    }

    /** The user taps the ad. */
    public void click() {
        showListener.onClicked();
    }

    /** The user closes the ad. */
    public void close() {
        synchronized (AscendXInterstitialAd.class) {
            onScreen = null;
        }
        showListener.onClosed();
    }
}
