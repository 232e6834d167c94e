package tech.jalvalor.buildinfo14;

/** The adapter information that the caller hands to AdapterNameAppender18. */
public interface ZZS18 {
    String getName();
}
