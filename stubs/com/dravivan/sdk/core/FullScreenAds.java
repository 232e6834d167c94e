// Stand-in for the Dravivan network SDK (not served by any registry): the per-placement state shared by the
// interstitial and rewarded video APIs. Listeners are kept per placement (the last one set wins); a
// placement is ready between a filled load and its show.
package com.dravivan.sdk.core;

import com.zmaticoo.sdk.base.common.DravivanIds;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FullScreenAds<L> {
    public interface Event<L> {
        void fire(L listener, DravivanIds ids);
    }

    public interface Failure<L> {
        void fire(L listener, DravivanIds ids, ComponentError error);
    }

    private final Map<String, L> listeners = new ConcurrentHashMap<>();
    private final Set<String> ready = ConcurrentHashMap.newKeySet();

    public void setListener(String placementId, L listener) {
        listeners.put(placementId, listener);
    }

    public void load(String placementId, Event<L> loaded, Failure<L> failed) {
        int error = !DravivanAds.isInitialized() ? ComponentError.NOT_INITIALIZED
                : AdInventory.fill(placementId) == null ? ComponentError.NO_FILL : 0;
        if (error == 0) {
            ready.add(placementId);
            deliver(placementId, loaded);
        } else {
            deliver(placementId, (l, ids) -> failed.fire(l, ids, new ComponentError(error)));
        }
    }

    /** Shows a ready ad: the shown events follow in order, and the ad stays on screen until the user closes it. */
    @SafeVarargs
    public final void show(String placementId, Failure<L> failed, Event<L> clicked, Event<L> closed, Event<L>... shown) {
        if (!ready.remove(placementId)) {
            deliver(placementId, (l, ids) -> failed.fire(l, ids, new ComponentError(ComponentError.NOT_READY)));
            return;
        }
        AdInventory.onScreen(() -> deliver(placementId, clicked), () -> deliver(placementId, closed));
        for (Event<L> event : shown) {
            deliver(placementId, event);
        }
    }

    public boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    public void destroy(String placementId) {
        ready.remove(placementId);
    }

    private void deliver(String placementId, Event<L> event) {
        AdInventory.post(() -> {
            L listener = listeners.get(placementId);
            if (listener != null) {
                event.fire(listener, new DravivanIds(placementId));
            }
        });
    }
}
