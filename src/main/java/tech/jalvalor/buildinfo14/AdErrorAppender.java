/*
 * Appends the AdError's message to the caller's builder and returns the accumulated text.
 */
package tech.jalvalor.buildinfo14;

import com.google.android.gms.ads.AdError;

public final class AdErrorAppender {

    public static String appendAdErrorMessage(AdError error, StringBuilder sb) {
        return sb.append(error.getMessage()).toString();
    }
}
