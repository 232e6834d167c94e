/*
 * Abstract base whose subclasses supply an untyped List of items through getItems().
 */
package tech.jalvalor.cracklertbsdk.vast4;

import java.util.List;

public abstract class VastItemSource {

    public VastItemSource(int i) {
        this();
    }

    public VastItemSource() {}

    public abstract List getItems();
}
