package tech.jalvalor.cracklertbsdk.core.offline.model

import java.util.concurrent.ConcurrentLinkedDeque
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.vast4.ResolvedAd

/** A bid kept until [expiresAt] (epoch ms), with its parsed VAST ad when that is known. */
class CacheEntry(val expiresAt: Long, val bidResponse: BidResponse?, val resolvedAd: ResolvedAd?)

/** The cached bids; the newest is the head, the only entry that a load looks at. */
class AdCacheQueue {
    private val entries = ConcurrentLinkedDeque<CacheEntry>()

    fun size(): Int = entries.size
    fun peek(): CacheEntry? = entries.peekFirst()
    fun pop(): CacheEntry? = entries.pollFirst()
    fun push(entry: CacheEntry) = entries.addFirst(entry)
}
