/*
 * Appends the Mobile Ads SDK version and the separator to the builder, then sends the whole
 * accumulated text to the reporter under the given label.
 */
package tech.jalvalor.buildinfo14;

import com.google.android.gms.ads.MobileAds;

import tech.jalvalor.core_sdk.core.EventReporter;

public final class VersionReporter {

    public static void reportSdkVersion(StringBuilder sb, String separator, EventReporter reporter, String label) {
        reporter.report(label, sb.append(MobileAds.getVersion()).append(separator).toString());
    }
}
