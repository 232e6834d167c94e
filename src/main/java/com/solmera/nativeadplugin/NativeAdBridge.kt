package com.solmera.nativeadplugin

import com.unity3d.player.UnityPlayer
import kotlin.jvm.JvmStatic

/**
 * Unity 3D 原生广告桥接协议
 *
 * 维护 [NativeAdManager] 单例，并通过 [Companion] 中的 @JvmStatic 静态方法
 * 对 Unity 暴露以下操作：
 * - [setAdUnitId] 设置广告 ID
 * - [loadNativeAd] 加载广告
 * - [showNativeAd] 展示广告
 * - [hideNativeAd] 隐藏广告
 * - [destroyNativeAd] 销毁广告
 */
class NativeAdBridge {

    /**
     * These static entry points let Unity call AndroidJavaClass.CallStatic without creating an
     * instance.
     */
    companion object {
        /**
         * All calls share this manager, so a loaded ad can still be reached later, until the
         * activity changes.
         */
        private var manager: NativeAdManager? = null

        private fun getManager(): NativeAdManager? {
            // When there is no current activity, every bridge call silently does nothing.
            val activity = UnityPlayer.currentActivity ?: return null
            // 如果 Activity 已变化，重建 manager
            if (manager == null || manager!!.activity != activity) {
                // A changed activity gets a new manager, and the ad unit ID and display settings
                // from the old one are not copied over.
                manager = NativeAdManager(activity)
            }
            return manager
        }

        /**
         * 设置原生广告 ID
         *
         * @param adUnitId AdMob 原生广告 ID
         */
        @JvmStatic
        fun setAdUnitId(adUnitId: String?) {
            getManager()?.setAdUnitId(adUnitId)
        }

        /**
         * 加载原生广告
         *
         * @param unityGameObject 接收回调的 Unity GameObject 名称
         * @param adUnitIdFromUnity AdMob 原生广告 ID
         */
        @JvmStatic
        fun loadNativeAd(unityGameObject: String, adUnitIdFromUnity: String?) {
            // Every overload that takes no type uses type 0.
            getManager()?.loadNativeAd(unityGameObject, adUnitIdFromUnity, 0)
        }

        /**
         * 加载指定类型的原生广告
         *
         * @param unityGameObject 接收回调的 Unity GameObject 名称
         * @param adUnitIdFromUnity AdMob 原生广告 ID
         * @param adType 广告类型
         */
        @JvmStatic
        fun loadNativeAd(unityGameObject: String, adUnitIdFromUnity: String?, adType: Int) {
            getManager()?.loadNativeAd(unityGameObject, adUnitIdFromUnity, adType)
        }

        /**
         * 展示当前加载的原生广告
         */
        @JvmStatic
        fun showNativeAd() {
            getManager()?.show(0)
        }

        /**
         * 展示原生广告（指定自动关闭倒计时）
         */
        @JvmStatic
        fun showNativeAd(closeDelaySeconds: Int) {
            getManager()?.show(0, closeDelaySeconds)
        }

        /**
         * 展示指定类型的原生广告
         *
         * @param adType 广告类型
         */
        @JvmStatic
        fun showNativeAdByType(adType: Int) {
            // This passes a close delay of 0, while the no-argument showNativeAd leaves the delay
            // to show's single-argument form.
            getManager()?.show(adType, 0)
        }

        /**
         * 展示指定类型的原生广告（带关闭倒计时）
         *
         * @param adType 广告类型
         * @param closeDelaySeconds 倒计时秒数
         */
        @JvmStatic
        fun showNativeAdByType(adType: Int, closeDelaySeconds: Int) {
            getManager()?.show(adType, closeDelaySeconds)
        }

        /**
         * 隐藏原生广告
         */
        @JvmStatic
        fun hideNativeAd() {
            getManager()?.hide()
        }

        /**
         * 销毁原生广告
         */
        @JvmStatic
        fun destroyNativeAd() {
            getManager()?.destroy()
        }

        /**
         * 销毁指定类型的原生广告
         *
         * @param adType 广告类型
         */
        @JvmStatic
        fun destroyNativeAd(adType: Int) {
            getManager()?.destroy(adType)
        }

        /**
         * 设置 AdChoices 图标位置
         */
        @JvmStatic
        fun setAdChoicesPlacement(value: Int) {
            getManager()?.setAdChoicesPlacement(value)
        }

        /**
         * 设置视频/媒体内容的宽高比
         */
        @JvmStatic
        fun setMediaAspectRatio(value: Int) {
            getManager()?.setMediaAspectRatio(value)
        }

        /**
         * 设置封面图片缩放方式
         */
        @JvmStatic
        fun setImageScaleType(value: Int) {
            getManager()?.setImageScaleType(value)
        }

        /**
         * 设置使用的布局文件名
         */
        @JvmStatic
        fun setLayoutName(value: String?) {
            getManager()?.setLayoutName(value)
        }
    }
}
