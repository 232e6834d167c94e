// Stand-in for the OM SDK (Open Measurement, a measurement service not served by any registry): its entry point.
package com.iab.omid.library.crackletech

import android.content.Context

object Omid {
    @Volatile
    private var active = false

    /** Called once by CrackleRtbSdk.initialize; until then no ad session is measured. */
    fun activate(context: Context?) {
        active = context != null
    }

    fun isActive(): Boolean = active
}
