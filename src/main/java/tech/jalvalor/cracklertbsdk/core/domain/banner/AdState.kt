package tech.jalvalor.cracklertbsdk.core.domain.banner

/** The MRAID state of an ad's page; [value] is the name that the page's `mraid` object gets. */
enum class AdState(val value: String) {
    LOADING("loading"),
    DEFAULT("default"),
}
