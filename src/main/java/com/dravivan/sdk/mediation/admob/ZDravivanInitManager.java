/*
 * Starts the Dravivan SDK once for the AdMob adapter, through a lazily created singleton. init
 * reads the app key from manifest meta-data and calls DravivanAds.init with the source extra
 * "admob". The static flag becomes true only when the SDK reports success. Until then, every init
 * call starts a new SDK init, and after success each call answers at once.
 */
package com.dravivan.sdk.mediation.admob;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dravivan.sdk.InitConfiguration;
import com.dravivan.sdk.core.InitCallback;
import com.dravivan.sdk.core.DravivanAds;
import com.zmaticoo.sdk.base.common.logging.log.AdLog;
import com.zmaticoo.sdk.flow.model.ComponentError;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZDravivanInitManager {
    private static final String TAG = "AdmobAdapter";
    private ZDravivanInitManager() {
    }

    public static ZDravivanInitManager getInstance() {
        return InnerHolder.instance;
    }

    /**
     * The holder class is initialized on the first call to getInstance, and the JVM's class
     * initialization creates the instance exactly once.
     */
    private static class InnerHolder {
        public static final ZDravivanInitManager instance = new ZDravivanInitManager();
    }
    /**
     * Static and shared by all callers. Only the SDK's success callback sets it to true, and an
     * error sets it back to false, so a failed init can be retried.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean();
    public void init(Context context , InitCallback callback) {
        if (!initialized.get()) {
            String appKey = retrieveAppKeyFromMetadata(context);
            AdLog.getSingleton().LogD("[" + TAG + "] initialize, appKey = " + appKey);

            Map<String, Object> localExtra = new HashMap<>();
            localExtra.put("source", "admob");

            // Logging is always on. The extra "source" = "admob" matches the one the ad loaders
            // send.
            DravivanAds.init(new InitConfiguration.Builder()
                            .appKey(appKey).logEnable(true).localExtra(localExtra)
                            .build()
                    , new InitCallback() {
                        @Override
                        public void onSuccess() {
                            initialized.set(true);
                            AdLog.getSingleton().LogD("[" + TAG + "] initialize, onSuccess");
                            // callback is used without a null check on every path, so callers must
                            // pass one.
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(ComponentError err) {
                            initialized.set(false);
                            AdLog.getSingleton().LogD("[" + TAG + "] initialize, error result = " + err.getMessage());
                            callback.onError(err);
                        }
                    });
        }else {
            // When the SDK is already initialized, success is reported synchronously and the SDK
            // is not called.
            callback.onSuccess();
        }

    }

    /**
     * Returns null when the manifest has no meta-data or no "dravivan_app_key" entry. Init still
     * proceeds with that null key.
     */
    private String retrieveAppKeyFromMetadata(Context context) {
        String appKey = null;
        try {
            // GET_META_DATA is needed for ApplicationInfo.metaData to be filled in.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                appKey = appInfo.metaData.getString("dravivan_app_key");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return appKey;
    }
}
