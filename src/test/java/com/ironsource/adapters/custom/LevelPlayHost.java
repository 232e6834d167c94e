/*
 * Tests build one host per activity, get adapter objects from create, pass its listeners into load
 * and show calls, and then compare take() with the expected sequence. The events list is locked on
 * itself both when a listener appends to it and when take drains it. A banner delivered to a
 * listener is attached to a container that is the activity's content view, so the test can click
 * it afterwards.
 */
package com.ironsource.adapters.custom;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.BannerAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.model.NetworkSettings;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LevelPlay's side for tests and the example: creates a custom network's classes by name, builds
 * AdData, and hands out listeners that log each callback as "method" or "method:arg,arg" and place
 * a loaded banner in the container.
 */
public class LevelPlayHost {
    public final List<String> events = new ArrayList<>();
    public final FrameLayout bannerContainer;
    /** When set, each callback is also printed after this prefix. */
    public String echo;

    public LevelPlayHost(Activity activity) {
        // The container becomes the activity's content view, so any banner added to it is attached
        // to the window.
        this.bannerContainer = new FrameLayout(activity);
        activity.setContentView(bannerContainer);
    }

    /** The LevelPlay naming rule: com.ironsource.adapters.custom.[network].[Network]Custom[kind]. */
    @SuppressWarnings("unchecked")
    public static <T> T create(String network, String kind) throws ReflectiveOperationException {
        // For example, network "bluesea.BlueSea" with kind "Banner" loads
        // com.ironsource.adapters.custom.bluesea.BlueSeaCustomBanner.
        Class<?> type = Class.forName("com.ironsource.adapters.custom." + network + "Custom" + kind);
        // Only the "Adapter" kind is built with a no-argument constructor; every other kind gets a
        // new NetworkSettings.
        return (T) (kind.equals("Adapter") ? type.getConstructor().newInstance()
                : type.getConstructor(NetworkSettings.class).newInstance(new NetworkSettings()));
    }

    public static AdData adData(String... keysAndValues) {
        Map<String, Object> configuration = new HashMap<>();
        // Arguments are read in pairs: no arguments give an empty configuration, and an odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            configuration.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new AdData(configuration);
    }

    public void init(BaseAdapter adapter, AdData adData) {
        // The context is the activity the container was created with.
        adapter.init(adData, bannerContainer.getContext(), listener(NetworkInitializationListener.class));
    }

    public RewardedVideoAdListener fullScreen() {
        return listener(RewardedVideoAdListener.class);
    }

    public BannerAdListener banner() {
        return listener(BannerAdListener.class);
    }

    /** The events so far, then forgets them. */
    public List<String> take() {
        synchronized (events) {
            List<String> taken = new ArrayList<>(events);
            events.clear();
            return taken;
        }
    }

    private <T> T listener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object methods are answered directly and not logged, so the proxy works in
                // equality and hash checks and prints as its interface name.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            // A callback whose first argument is a View is treated as a banner load, and its
            // second argument is cast to FrameLayout.LayoutParams.
            boolean banner = args != null && args[0] instanceof View;
            // For example, a no-fill load gives "onAdLoadFailed:ADAPTER_ERROR_TYPE_NO_FILL,204,no
            // ad for placement none", and a banner gives its view class and size, such as
            // "onAdLoadSuccess:BSXAdView,640x100".
            String event = method.getName() + (args == null ? "" : ":" + (banner
                    ? ((View) args[0]).getClass().getSimpleName() + "," + ((FrameLayout.LayoutParams) args[1]).width + "x" + ((FrameLayout.LayoutParams) args[1]).height
                    : String.join(",", Arrays.stream(args).map(String::valueOf).toArray(String[]::new))));
            synchronized (events) {
                events.add(event);
            }
            if (echo != null) {
                System.out.println(echo + event);
            }
            if (banner) {
                // The view is added with the adapter's own layout params, so its size matches the
                // one in the event.
                bannerContainer.addView((View) args[0], (FrameLayout.LayoutParams) args[1]);
            }
            return null;
        }));
    }
}
