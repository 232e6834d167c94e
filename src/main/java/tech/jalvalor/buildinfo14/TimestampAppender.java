/*
 * Appends the current epoch time in milliseconds and returns the builder's full text.
 */
package tech.jalvalor.buildinfo14;

public final class TimestampAppender {

    public static String appendTimestamp(StringBuilder sb) {
        return sb.append(System.currentTimeMillis()).toString();
    }
}
