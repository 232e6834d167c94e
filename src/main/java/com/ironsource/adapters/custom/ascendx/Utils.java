/*
 * Returns the mediation SDK version that IronSourceUtils reports.
 */
package com.ironsource.adapters.custom.ascendx;

import com.ironsource.mediationsdk.utils.IronSourceUtils;

public class Utils {
   static String getLevelPlaySdkVersion() {
      return IronSourceUtils.getSDKVersion();
   }
}
