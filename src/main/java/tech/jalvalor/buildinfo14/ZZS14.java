package tech.jalvalor.buildinfo14;

/** The adapter information that the caller hands to AdapterNameAppender14. */
public interface ZZS14 {
    String getName();
}
