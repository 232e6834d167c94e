// Stand-in for the Crackle core SDK (tech.jalvalor.core_sdk, not served by any registry): where labelled events are reported.
package tech.jalvalor.core_sdk.core;

public interface EventReporter {
    void report(String label, String payload);
}
