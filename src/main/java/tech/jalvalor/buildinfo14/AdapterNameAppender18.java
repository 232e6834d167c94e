/*
 * Adds info's name followed by the separator and hands back the same builder.
 */
package tech.jalvalor.buildinfo14;

public final class AdapterNameAppender18 {

    public static StringBuilder appendAdapterName(ZZS18 info, StringBuilder sb, String separator) {
        return sb.append(info.getName()).append(separator);
    }
}
