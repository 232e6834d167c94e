/*
 * Writes info's name and the separator into sb, returning sb so calls chain.
 */
package tech.jalvalor.buildinfo14;

public final class AdapterNameAppender21 {

    public static StringBuilder appendAdapterName(ZZS21 info, StringBuilder sb, String separator) {
        return sb.append(info.getName()).append(separator);
    }
}
