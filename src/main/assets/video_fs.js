// The video pages' player: reports playback to the activity through window.android.
(function () {
  var a = window.android, v = document.getElementById('videoElement'), started = false, quartile = 0, second = -1;
  window.setPlayerConfig = function (config) { window.playerConfig = config; };
  window.onerror = function (message) { a.trackJsIssues(String(message)); };
  v.addEventListener('playing', function () {
    if (started) return;
    started = true;
    a.trackStart(v.duration || 0, String(v.clientWidth), String(v.clientHeight), v.muted);
    a.trackImpression();
  });
  v.addEventListener('timeupdate', function () {
    var s = Math.floor(v.currentTime), part = v.duration ? v.currentTime / v.duration : 0;
    if (s !== second) { second = s; a.trackVideoProgress(s); }
    if (quartile < 1 && part >= 0.25) { quartile = 1; a.trackFirstQuartile(); }
    if (quartile < 2 && part >= 0.5) { quartile = 2; a.trackMidPoint(); }
    if (quartile < 3 && part >= 0.75) { quartile = 3; a.trackThirdQuartile(); }
  });
  v.addEventListener('ended', function () { a.trackCompleteVideo(); });
  v.addEventListener('error', function () { a.closeAd('video error ' + (v.error ? v.error.code : '')); });
  v.addEventListener('click', function (e) { a.handleClickVideo(Math.round(e.clientX), Math.round(e.clientY)); });
})();
