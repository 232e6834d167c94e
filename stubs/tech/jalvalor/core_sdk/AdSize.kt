// Stand-in for the Crackle core SDK (tech.jalvalor.core_sdk, not served by any registry): banner sizes in dp;
// adaptive ones take the width of their container.
package tech.jalvalor.core_sdk

sealed class AdSize(val width: Int, val height: Int) {
    object BANNER : AdSize(320, 50)
    object LARGE : AdSize(320, 100)
    object RECTANGLE : AdSize(300, 250)
    class InlineAdaptive(width: Int) : AdSize(width, width * 5 / 6)
    class AnchoredAdaptive(width: Int) : AdSize(width, maxOf(50, width * 50 / 320))
    class CUSTOM(width: Int, height: Int) : AdSize(width, height)
}
