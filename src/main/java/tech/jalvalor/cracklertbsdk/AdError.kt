package tech.jalvalor.cracklertbsdk

/** Why an ad did not load, as its listener hears it. */
data class AdError(val code: Int, val message: String)
