// The MRAID object that an ad's own markup uses, driven by the SDK's MRAID commands: the end-card page
// loads it, and a banner gets it before its markup. Without an `android` interface (a banner) its calls
// do nothing, except open, which goes to the URL for the page's own click handling.
(function () {
  var a = window.android, listeners = {}, state = 'loading';
  function call(command) { if (a) a.sss(command); }
  function fire(name) {
    var args = [].slice.call(arguments, 1);
    (listeners[name] || []).forEach(function (f) { try { f.apply(null, args); } catch (e) {} });
  }
  window.mraid = {
    getVersion: function () { return '3.0'; },
    getState: function () { return state; },
    isViewable: function () { return !!mraid.viewable; },
    getPlacementType: function () { return mraid.placementType || 'interstitial'; },
    addEventListener: function (name, f) {
      (listeners[name] = listeners[name] || []).push(f);
      if (name === 'exposureChange') call('startExposure');
    },
    removeEventListener: function (name, f) {
      listeners[name] = (listeners[name] || []).filter(function (g) { return g !== f; });
      if (name === 'exposureChange' && !listeners[name].length) call('stopExposure');
    },
    open: function (url) { if (a) a.sss('open?url=' + encodeURIComponent(url)); else location.href = url; },
    close: function () { call('close'); },
    unload: function () { call('unload'); },
    setOrientationProperties: function (p) {
      call('setOrientationProperties?forceOrientation=' + encodeURIComponent(p.forceOrientation || 'none') + '&allowOrientationChange=' + (p.allowOrientationChange !== false));
    },
    createNativeCallWV: function () { mraid.nativeCalls = true; },
    onReady: function () { fire('ready'); },
    onError: function (message, action) { fire('error', message, action); },
    onSizeChange: function (w, h) { mraid.size = { width: w, height: h }; fire('sizeChange', w, h); },
    onMaxSizeChange: function (w, h) { mraid.maxSize = { width: w, height: h }; },
    onStateChange: function (s) { state = s; fire('stateChange', s); },
    onViewableChange: function (b) { mraid.viewable = b; fire('viewableChange', b); },
    onPositionChange: function (x, y, w, h) { mraid.position = { x: x, y: y, width: w, height: h }; },
    onAppOrientationChange: function (o) { mraid.appOrientation = o; },
    onAudioVolumeChange: function (v) { fire('audioVolumeChange', v); },
    onExposureChange: function (pct, rect, occlusion) { fire('exposureChange', pct, rect, occlusion); },
    setPlacementType: function (t) { mraid.placementType = t; }
  };
})();
