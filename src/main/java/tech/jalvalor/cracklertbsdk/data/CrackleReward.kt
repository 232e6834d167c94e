package tech.jalvalor.cracklertbsdk.data

/** What a rewarded ad grants the user, once per ad. */
data class CrackleReward(val amount: Int, val type: String)
