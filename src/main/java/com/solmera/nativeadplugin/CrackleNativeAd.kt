package com.solmera.nativeadplugin

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.lang.reflect.Method

/**
 * Crackle 网络的反射辅助
 *
 * 运行时检测是否是 Crackle 广告，是则通过反射调用其 Helper 完成渲染和销毁。
 * 未集成 Crackle 的项目内所有操作均自然降级为空操作（返回 null / false）。
 */
internal object CrackleNativeAd {

    private const val ADAPTER_CLASS = "tech.jalvalor.customadapter.CrackleMediationAdapter"
    private const val HELPER_CLASS = "tech.jalvalor.customadapter.Extensions\$Helper"

    /** 检测是否为 Crackle 广告 */
    fun isCrackleAd(ad: NativeAd): Boolean {
        // A null responseInfo counts as not Crackle.
        return ad.responseInfo?.mediationAdapterClassName == ADAPTER_CLASS
    }

    /**
     * 使用 Crackle Helper 渲染原生广告到 NativeAdView
     *
     * @param adView NativeAdView 容器
     * @param context Context
     * @param ad NativeAd
     * @param layoutResId 布局资源 ID
     * @return 是否渲染成功
     */
    fun setNativeAd(adView: NativeAdView, context: Context, ad: NativeAd, layoutResId: Int): Boolean {
        if (!isCrackleAd(ad)) return false
        val m = setNativeAdMethod ?: return false
        // Any exception from the reflective call, including one thrown inside the helper, makes
        // this return false. The invoked method's return value is ignored.
        return runCatching {
            m.invoke(helper, adView, context, ad, layoutResId)
        }.isSuccess
    }

    /**
     * 销毁 Crackle 原生广告
     *
     * @param ad 要销毁的 NativeAd
     */
    fun destroy(ad: NativeAd) {
        // This runs for any ad, Crackle or not, and swallows every failure.
        runCatching {
            destroyMethod?.invoke(helper, ad)
        }
    }

    /**
     * Resolved only once. If the Crackle class is absent, the null result is cached and never
     * retried, so every call here does nothing.
     */
    internal val helper: Any? by lazy {
        runCatching {
            val cls = Class.forName(HELPER_CLASS)
            val instanceField = cls.getField("INSTANCE")
            instanceField.get(null)
        }.getOrNull()
    }

    private val setNativeAdMethod: Method? by lazy {
        runCatching {
            val cls = helper?.javaClass ?: return@lazy null
            // The last parameter must match a primitive int; looking it up with the boxed Integer
            // class would fail.
            cls.getMethod(
                "setCrackleNativeAd",
                NativeAdView::class.java,
                Context::class.java,
                NativeAd::class.java,
                Int::class.javaPrimitiveType
            )
        }.getOrNull()
    }

    private val destroyMethod: Method? by lazy {
        runCatching {
            val cls = helper?.javaClass ?: return@lazy null
            cls.getMethod("destroyCrackleAd", NativeAd::class.java)
        }.getOrNull()
    }

}
