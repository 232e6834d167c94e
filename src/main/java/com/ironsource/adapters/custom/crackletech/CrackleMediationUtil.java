/*
 * Helpers for the Crackle adapter: parsing per-instance server parameters from AdData, and passing
 * keyed mediation entries to y1.INSTANCE.setA before the Crackle SDK is used. For four other
 * ironSource network adapters, it looks up a version string by reflection. It first tries a static
 * VERSION field, then creates an adapter instance and calls getVersion, and returns null when
 * every route fails. Each set*Data method pairs a key with either that version or a fixed fallback
 * literal. setMediationData runs all six setters in a fixed order, and each setter has its own
 * catch.
 */
package com.ironsource.adapters.custom.crackletech;

import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.safedk.android.internal.partials.IronSourceNetworkBridge;
import com.unity3d.mediation.LevelPlay;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

import org.json.JSONObject;

import tech.jalvalor.core_sdk.core.t1;
import tech.jalvalor.core_sdk.core.x1;
import tech.jalvalor.core_sdk.core.y1;

public class CrackleMediationUtil {

    /**
     * Eagerly created, and it has no fields, so getInstance and direct use of instance are the
     * same.
     */
    public static final CrackleMediationUtil instance = new CrackleMediationUtil();

    public static CrackleMediationUtil getInstance() {
        return instance;
    }

    /**
     * Reads the "parameters" configuration entry as JSON text and takes "adaptive" and "test" from
     * it, defaulting to "" and "false" when a key is absent. Example: {"adaptive":"inline"} gives
     * adaptiveType "inline" and testFlag "false". Any Throwable during parsing is reported through
     * y1.INSTANCE.a, and the default ServerParams is returned.
     */
    public static ServerParams getServerParams(AdData adData) {

        // Objects.toString turns a missing entry into the text "null", which is not empty and so
        // still goes to the parser.
        String parameters = Objects.toString(adData.getConfiguration().get("parameters"));//For Server called Key Values

        if (!parameters.isEmpty()) {
            try {
                JSONObject jsonObject = IronSourceNetworkBridge.jsonObjectInit(parameters);

                String adaptiveType = jsonObject.optString("adaptive", "");
                String isTestEnabled = jsonObject.optString("test", "false");

                return new ServerParams(adaptiveType, isTestEnabled);
            } catch (Throwable e) {
                y1.INSTANCE.a(Log.getStackTraceString(e), "adapter=s2&av=1.2.7.0");
            }

        }
        return new ServerParams(); // Default values
    }

    /**
     * Immutable pair of raw strings. The test flag stays as text and callers apply
     * Boolean.parseBoolean to it, so any value other than "true" (in any case) means disabled.
     */
    public static class ServerParams {
        public final String adaptiveType;
        public final String testFlag;

        public ServerParams(String adaptiveType, String testFlag) {
            this.adaptiveType = adaptiveType;
            this.testFlag = testFlag;
        }

        public ServerParams() {
            this.adaptiveType = "";
            this.testFlag = "false";
        }

        public String getAdaptiveBannerType() {
            return adaptiveType;
        }

        public String isTestAdEnabled() {
            return testFlag;
        }
    }

    /**
     * Tries three reflective routes in order and returns the first non-empty String. The routes
     * are the static VERSION field (setAccessible allows a private field to be read), a static
     * startAdapter("provider") factory followed by getVersion, and a one-String constructor
     * followed by getVersion. Each route has its own catch, so a missing class or member, or a
     * thrown exception, just moves on to the next route. Null means all three failed.
     */
    public final String getAppLovinVersion() {
        String appLovinVersion;
        try {
            Class<?> AppLovinAdapter = Class.forName("com.ironsource.adapters.applovin.AppLovinAdapter");
            Field versionField = AppLovinAdapter.getDeclaredField("VERSION");
            versionField.setAccessible(true);
            Object versionValue = versionField.get(null); // static field, so obj is null
            if (versionValue instanceof String) {
                appLovinVersion = (String) versionValue;
                if (!appLovinVersion.isEmpty()) {
                    return appLovinVersion;
                }
            }
        } catch (Throwable t) {
            // ignore exception
        }


        try {
            Class<?> AppLovinAdapter = Class.forName("com.ironsource.adapters.applovin.AppLovinAdapter");
            // If startAdapter returns null, calling the instance method getVersion on it throws,
            // and this route is dropped.
            Object adapterInstance = AppLovinAdapter.getMethod("startAdapter", String.class).invoke(null, "provider");
            Method getVersionMethod = AppLovinAdapter.getMethod("getVersion");
            Object versionObj = getVersionMethod.invoke(adapterInstance);

            if (versionObj instanceof String) {
                appLovinVersion = (String) versionObj;
                if (!appLovinVersion.isEmpty()) {
                    return appLovinVersion;
                }
            }
        } catch (Throwable t) {
            // ignore exception
        }

        try {
            Class<?> AppLovinAdapter = Class.forName("com.ironsource.adapters.applovin.AppLovinAdapter");
            // getDeclaredConstructor matches a constructor of any visibility declared on the class
            // itself, unlike getConstructor in the UnityAds and Vungle lookups.
            Constructor<?> constructor = AppLovinAdapter.getDeclaredConstructor(String.class);
            Object adapterInstance = constructor.newInstance("provider");
            Method getVersionMethod = AppLovinAdapter.getMethod("getVersion");
            Object versionObj = getVersionMethod.invoke(adapterInstance);

            if (versionObj instanceof String) {
                appLovinVersion = (String) versionObj;
                if (!appLovinVersion.isEmpty()) {
                    return appLovinVersion;
                }
            }
        } catch (Throwable t) {
            // ignore exception
        }

        return null;
    }

    /**
     * Same first two routes as getAppLovinVersion, with no constructor route.
     */
    public final String getFyberVersion() {
        String fyberVersion;
        try {
            Class<?> FyberAdapter = Class.forName("com.ironsource.adapters.fyber.FyberAdapter");
            Field versionField = FyberAdapter.getDeclaredField("VERSION");
            versionField.setAccessible(true);
            Object versionValue = versionField.get(null); // static field
            if (versionValue instanceof String) {
                fyberVersion = (String) versionValue;
                if (!fyberVersion.isEmpty()) {
                    return fyberVersion;
                }
            }
        } catch (Throwable t) {
            // ignore exception
        }

        try {
            Class<?> FyberAdapter = Class.forName("com.ironsource.adapters.fyber.FyberAdapter");
            Method startAdapterMethod = FyberAdapter.getMethod("startAdapter", String.class);
            Object adapterInstance = startAdapterMethod.invoke(null, "provider");

            Method getVersionMethod = FyberAdapter.getMethod("getVersion");
            Object versionObj = getVersionMethod.invoke(adapterInstance);

            if (versionObj instanceof String) {
                fyberVersion = (String) versionObj;
                if (!fyberVersion.isEmpty()) {
                    return fyberVersion;
                }
            }
        } catch (Throwable t) {
            // ignore exception
        }

        return null;
    }

    /**
     * Tries the VERSION field, then a public one-String constructor; there is no startAdapter
     * route.
     */
    public final String getUnityAdsVersion() {
        String unityAdsVersion;
        try {
            Class<?> UnityAdsAdapter = Class.forName("com.ironsource.adapters.unityads.UnityAdsAdapter");
            Field versionField = UnityAdsAdapter.getDeclaredField("VERSION");
            versionField.setAccessible(true);
            Object versionValue = versionField.get(null); // static field
            if (versionValue instanceof String) {
                unityAdsVersion = (String) versionValue;
                if (!unityAdsVersion.isEmpty()) {
                    return unityAdsVersion;
                }
            }
        } catch (Throwable t) {
            // ignore exception
        }

        try {
            Class<?> UnityAdsAdapter = Class.forName("com.ironsource.adapters.unityads.UnityAdsAdapter");
            Constructor<?> constructor = UnityAdsAdapter.getConstructor(String.class);
            Object adapterInstance = constructor.newInstance("provider");

            // getVersion is looked up on the runtime class of the instance, which can be a
            // subclass.
            Class<?> adapterClass = adapterInstance.getClass();
            Method getVersionMethod = adapterClass.getMethod("getVersion");
            Object versionObj = getVersionMethod.invoke(adapterInstance);

            if (versionObj instanceof String) {
                unityAdsVersion = (String) versionObj;
                if (!unityAdsVersion.isEmpty()) {
                    return unityAdsVersion;
                }
            }
        } catch (Throwable t) {
            // ignore exception
        }

        return null;
    }

    /**
     * Same three routes as getAppLovinVersion, except that the constructor route uses
     * getConstructor, so only a public constructor matches.
     */
    public final String getVungleVersion() {
        String vungleVersion;

        try {
            // First try accessing static field VERSION
            Class<?> VungleAdapter = Class.forName("com.ironsource.adapters.vungle.VungleAdapter");
            Field versionField = VungleAdapter.getDeclaredField("VERSION");
            versionField.setAccessible(true);
            Object versionValue = versionField.get(null);
            if (versionValue instanceof String) {
                vungleVersion = (String) versionValue;
                if (!vungleVersion.isEmpty()) {
                    return vungleVersion;
                }
            }
        } catch (Throwable t) {
            /* ignore */
        }

        try {
            Class<?> VungleAdapter = Class.forName("com.ironsource.adapters.vungle.VungleAdapter");
            Method startAdapterMethod = VungleAdapter.getMethod("startAdapter", String.class);
            Object adapterInstance = startAdapterMethod.invoke(null, "provider"); // static method

            Method getVersionMethod = VungleAdapter.getMethod("getVersion");
            Object versionObj = getVersionMethod.invoke(adapterInstance); // instance method

            if (versionObj instanceof String) {
                vungleVersion = (String) versionObj;
                if (!vungleVersion.isEmpty()) {
                    return vungleVersion;
                }
            }
        } catch (Throwable t) {
            /* ignore */
        }

        try {
            Class<?> VungleAdapter = Class.forName("com.ironsource.adapters.vungle.VungleAdapter");
            Constructor<?> constructor = VungleAdapter.getConstructor(String.class);
            Object adapterInstance = constructor.newInstance("provider");

            Method getVersionMethod = VungleAdapter.getMethod("getVersion");
            Object versionObj = getVersionMethod.invoke(adapterInstance);

            if (versionObj instanceof String) {
                vungleVersion = (String) versionObj;
                if (!vungleVersion.isEmpty()) {
                    return vungleVersion;
                }
            }
        } catch (Throwable t) {
            /* ignore */
        }

        return null;
    }

    /**
     * Passes key "1_ra" with x1.IS and either the detected version or the literal fallback when
     * detection returns null. It catches Exception, not Throwable.
     */
    public final void setAppLovinData() {
        try {
            String appLovinVersion = getAppLovinVersion();

            if (appLovinVersion != null) {
                y1.INSTANCE.setA("1_ra", new t1(x1.IS, appLovinVersion));
            } else {
                y1.INSTANCE.setA("1_ra", new t1(x1.IS, "4.3.54"));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The value is prefixed with "IronSource~~~"; a detected "7.5.0" gives "IronSource~~~7.5.0".
     * The capital letter differs from the lowercase "ironsource" used elsewhere.
     */
    public final void setFyberData() {
        try {
            String fyberVersion = getFyberVersion();

            if (fyberVersion != null) {
                y1.INSTANCE.setA("6_ra", new t1(x1.IS, "IronSource~~~" + fyberVersion));
            } else {
                y1.INSTANCE.setA("6_ra", new t1(x1.IS, "IronSource~~~4.3.40"));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * All six keys get the same fixed text. A single catch wraps the six calls, so an exception
     * stops the remaining ones.
     */
    public final void setIronSourceData() {
        try {
            y1.INSTANCE.setA("3_ra", new t1(x1.IS, "ironsource"));
            y1.INSTANCE.setA("14_ra", new t1(x1.IS, "ironsource"));
            y1.INSTANCE.setA("16_ra", new t1(x1.IS, "ironsource"));
            y1.INSTANCE.setA("17_ra", new t1(x1.IS, "ironsource"));
            y1.INSTANCE.setA("18_ra", new t1(x1.IS, "ironsource"));
            y1.INSTANCE.setA("19_ra", new t1(x1.IS, "ironsource"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes one fixed string literal, unchanged, under both "5_ra" and "12_ra".
     */
    public final void setEncodedMediationData() {
        try {
            y1.INSTANCE.setA("5_ra", new t1(x1.IS, "Y+H6DFttYrPQYcIb+F2F+F5/Hv=="));
            y1.INSTANCE.setA("12_ra", new t1(x1.IS, "Y+H6DFttYrPQYcIb+F2F+F5/Hv=="));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a value of three parts joined by "~~~": "ironsource", LevelPlay.getSdkVersion(), and
     * the UnityAds adapter version or a fallback literal. Example: SDK "8.0.0" with version
     * "4.3.40" gives "ironsource~~~8.0.0~~~4.3.40". This is the only entry tagged x1.AdMob, and a
     * Throwable from getSdkVersion leaves "4_ra" unset.
     */
    public final void setAdMobData() {
        try {
            String unityAdsVersion = getUnityAdsVersion();

            if (unityAdsVersion != null) {
                y1.INSTANCE.setA("4_ra", new t1(x1.AdMob, "ironsource~~~" + LevelPlay.getSdkVersion() + "~~~" + unityAdsVersion));
            } else {
                y1.INSTANCE.setA("4_ra", new t1(x1.AdMob, "ironsource~~~" + LevelPlay.getSdkVersion() + "~~~" + "4.3.59"));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Same pattern as setAppLovinData, under key "11_ra".
     */
    public final void setVungleData() {
        try {
            String vungleVersion = getVungleVersion();

            if (vungleVersion != null) {
                y1.INSTANCE.setA("11_ra", new t1(x1.IS, vungleVersion));
            } else {
                y1.INSTANCE.setA("11_ra", new t1(x1.IS, "4.3.31"));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Because each setter catches its own errors, an Exception in one does not stop the later
     * ones.
     */
    public void setMediationData() {
        setAppLovinData();
        setIronSourceData();
        setAdMobData();
        setEncodedMediationData();
        setFyberData();
        setVungleData();
    }
}
