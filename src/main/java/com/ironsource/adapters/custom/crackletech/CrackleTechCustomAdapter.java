/*
 * ironSource base adapter for the Crackle network: it reports fixed SDK and adapter version
 * strings and forwards consent to CrackleSettings. At init it calls y1.INSTANCE.setB and sets the
 * mediation data, then starts CrackleSdk.
 */
package com.ironsource.adapters.custom.crackletech;

import android.content.Context;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;

import tech.jalvalor.core_sdk.CrackleSdk;
import tech.jalvalor.core_sdk.CrackleSettings;
import tech.jalvalor.core_sdk.core.y1;

public class CrackleTechCustomAdapter extends BaseAdapter {

    @Override
    public String getNetworkSDKVersion() {
        return "1.2.7";
    }

    @Override
    public void init(AdData adData, Context context, NetworkInitializationListener listener) {
        try {
            y1.INSTANCE.setB("2");
            // The mediation data is set before initialize is called. If anything here throws, the
            // error is logged and the init fails; onInitSuccess is reached only through the
            // initialize callback.
            CrackleMediationUtil.getInstance().setMediationData();//initialize first

            CrackleSdk.INSTANCE.initialize(context, () -> {
                if (listener != null) {
                    listener.onInitSuccess();
                }
            });
        } catch (Throwable e) {
            // Any Throwable, including one from setMediationData or initialize, is reported with
            // code -1. String.valueOf turns a null message into the text "null".
            y1.INSTANCE.a(Log.getStackTraceString(e), "adapter=s2&av=1.2.7.0");
            if (listener != null) {
                listener.onInitFailed(-1, String.valueOf(e.getMessage()));
            }
        }

    }

    @Override
    public String getAdapterVersion() {
        return "1.2.7.0";
    }

    @Override
    public void setConsent(boolean consent) {
        // The consent flag goes straight to CrackleSettings and is not stored here.
        CrackleSettings.INSTANCE.setGdprConsent(consent);
    }
}
