package tech.jalvalor.buildinfo14;

/** The adapter information that the caller hands to AdapterNameAppender24. */
public interface ZZS24 {
    String getName();
}
