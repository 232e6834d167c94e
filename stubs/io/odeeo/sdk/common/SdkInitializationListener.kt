// Stand-in for the Odeeo SDK (not served by any registry): told once how initialize ended.
package io.odeeo.sdk.common

interface SdkInitializationListener {
    fun onInitializationSucceed()

    fun onInitializationFailed(errorParam: Int, error: String)
}
