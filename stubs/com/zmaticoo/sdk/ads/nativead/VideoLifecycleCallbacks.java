// Stand-in for the Dravivan network SDK (not served by any registry): a native video's playback events.
package com.zmaticoo.sdk.ads.nativead;

public interface VideoLifecycleCallbacks {
    void onVideoStart();

    void onVideoPlay();

    void onVideoPause();

    void onVideoEnd();

    void onVideoMute(boolean muted);
}
