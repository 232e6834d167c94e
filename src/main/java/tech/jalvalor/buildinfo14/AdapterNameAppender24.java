/*
 * Appends info's name, then separator, and returns the same builder for further appends.
 */
package tech.jalvalor.buildinfo14;

public final class AdapterNameAppender24 {

    public static StringBuilder appendAdapterName(ZZS24 info, StringBuilder sb, String separator) {
        return sb.append(info.getName()).append(separator);
    }
}
