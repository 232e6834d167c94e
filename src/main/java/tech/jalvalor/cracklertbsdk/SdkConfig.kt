package tech.jalvalor.cracklertbsdk

/** What the app hands to [CrackleRtbSdk.initialize]: [adf] goes out as the Adf header of bid requests. */
class SdkConfig(val adf: String) {
    companion object {
        /** Base URL of the ad server's getBid and logger endpoints; runs and tests point it at a local server. */
        @JvmStatic
        @Volatile
        var serverUrl = "https://api.example"
    }
}
