package tech.jalvalor.cracklertbsdk.vast4

object ListPartitioner {
    /**
     * Splits extensions into the tracking ones, marked with the wrapper [depth] they came from,
     * and the verifications that `AdVerifications` extensions carry (the VAST 3 form).
     */
    fun partition(depth: Int, extensions: List<VastCustomExtension>): Pair<List<VastCustomExtension>, List<Verification>> {
        val (verifying, tracking) = extensions.partition { it.type == "AdVerifications" }
        return tracking.map { it.copy(depth = depth) } to verifying.flatMap { it.verifications }
    }
}

/** Splits creatives by whether their icons (or companions) have something to show. */
object CreativePartitioner {
    fun partitionIcons(creatives: List<Creative>) = creatives.partition { c -> c.linear?.icons.orEmpty().any { it.hasResource } }

    fun partitionCompanions(creatives: List<Creative>) =
        creatives.partition { c -> c.companionAds?.companions.orEmpty().any { it.hasResource } }
}
