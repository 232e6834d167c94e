package tech.jalvalor.release;

public final class R {

    private R() {}
}
