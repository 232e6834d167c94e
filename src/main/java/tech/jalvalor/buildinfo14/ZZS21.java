package tech.jalvalor.buildinfo14;

/** The adapter information that the caller hands to AdapterNameAppender21. */
public interface ZZS21 {
    String getName();
}
