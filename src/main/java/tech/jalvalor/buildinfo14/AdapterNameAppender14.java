/*
 * Appends info's name and then the separator, returning the same builder for chaining.
 */
package tech.jalvalor.buildinfo14;

public final class AdapterNameAppender14 {

    public static StringBuilder appendAdapterName(ZZS14 info, StringBuilder sb, String separator) {
        return sb.append(info.getName()).append(separator);
    }
}
