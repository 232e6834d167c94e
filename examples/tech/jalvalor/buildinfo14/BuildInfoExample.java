/*
 * Calls four helpers once each and prints what they produce. Three of them append to a
 * StringBuilder that is printed. The output of reportSdkVersion is seen only through the label and
 * payload it passes to the printing callback.
 */
package tech.jalvalor.buildinfo14;

import com.google.android.gms.ads.AdError;

import org.junit.Test;

/** Calls each build-info helper once and prints what comes back. Run: mvn -B test -Dtest=BuildInfoExample */
public class BuildInfoExample {

    @Test
    public void run() {
        StringBuilder names = AdapterNameAppender18.appendAdapterName(() -> "DravivanAdapter", new StringBuilder(), "|");
        System.out.println("appendAdapterName:   " + names);
        System.out.println("appendTimestamp:     " + TimestampAppender.appendTimestamp(new StringBuilder("built at ")));
        System.out.println("appendAdErrorMessage: "
                + AdErrorAppender.appendAdErrorMessage(new AdError(3, "No ad to show", "example"), new StringBuilder("error: ")));
        VersionReporter.reportSdkVersion(new StringBuilder("gma "), ";",
                (label, payload) -> System.out.println("reportSdkVersion:    " + label + " -> " + payload), "sdk_version");
    }
}
