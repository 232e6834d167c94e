/*
 * Checks four static helpers that write into a StringBuilder owned by the caller. The two name
 * appenders add the supplied name and then the separator, and return the same builder, so their
 * calls chain. The timestamp helper appends the current time in milliseconds and returns the
 * builder's whole text, not just the part it added. The ad-error helper appends an error's
 * message, and the version reporter appends MobileAds.getVersion() plus a separator and passes the
 * full text to a label/payload callback.
 */
package tech.jalvalor.buildinfo14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.MobileAds;

import org.junit.Test;

public class BuildInfoTest {

    @Test
    public void appendAdapterNameLeavesTheSeparatorAfterEachNameOnTheCallersBuilder() {
        StringBuilder sb = new StringBuilder("adapters:");
        // The builder returned by the first appender is passed to the second, and assertSame
        // proves no copy was made along the way.
        StringBuilder returned = AdapterNameAppender14.appendAdapterName(() -> "dravivan", sb, ",");
        AdapterNameAppender24.appendAdapterName(() -> "crackle", returned, ",");
        assertSame(sb, returned);
        // Each name is followed by its separator, so the text ends with "," and never gets a
        // separator before the first name.
        assertEquals("adapters:dravivan,crackle,", sb.toString());
    }

    @Test
    public void appendTimestampReturnsTheBuildersWholeText() {
        StringBuilder sb = new StringBuilder("t=");
        long before = System.currentTimeMillis();
        String text = TimestampAppender.appendTimestamp(sb);
        assertTrue(text.startsWith("t="));
        // The text after "t=" must parse as a long no smaller than the clock read just before the
        // call.
        assertTrue(Long.parseLong(text.substring(2)) >= before);
        assertEquals(sb.toString(), text);
    }

    @Test
    public void appendAdErrorMessageAppendsTheMessageAndANullErrorThrowsFirst() {
        StringBuilder sb = new StringBuilder("error: ");
        assertEquals("error: No fill", AdErrorAppender.appendAdErrorMessage(new AdError(3, "No fill", "test"), sb));
        StringBuilder untouched = new StringBuilder("x");
        try {
            // A null error throws NullPointerException before anything is appended, so the builder
            // keeps only "x".
            AdErrorAppender.appendAdErrorMessage(null, untouched);
            fail("a null error must throw");
        } catch (NullPointerException expected) {
            assertEquals("x", untouched.toString());
        }
    }

    @Test
    public void reportSdkVersionReportsTheTextUnderTheLabelAndKeepsItAppended() {
        StringBuilder sb = new StringBuilder("sdk=");
        String[] reported = new String[2];
        // The callback receives the label as given and the builder's text after the append.
        VersionReporter.reportSdkVersion(sb, ";", (label, payload) -> {
            reported[0] = label;
            reported[1] = payload;
        }, "gma_version");
        String expected = "sdk=" + MobileAds.getVersion() + ";";
        assertEquals("gma_version", reported[0]);
        assertEquals(expected, reported[1]);
        // The same text stays in the caller's builder after it has been reported.
        assertEquals(expected, sb.toString());
    }
}
