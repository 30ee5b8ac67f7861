// In the YouTube tab, on the watch page: reads the video's Vietnamese captions (through the
// background), speaks each cue at its time with the chosen engine, lowers the video while
// speaking, and reports ui.status and ui.media to the app.
(function () {
  'use strict';
  var tmv = globalThis.tmv;
  if (!tmv || tmv.config.context !== 'tab' || globalThis.tmvContent) return;
  globalThis.tmvContent = true;

  var DUCK = 0.25;
  var settings = Object.assign({}, tmv.DEFAULTS);
  var run = null;         // the narration of the current page
  var lastStatus = '', lastMedia = '';
  var uidSeq = 0;

  function status(state, text) {
    var s = JSON.stringify({ state: state, text: text || '' });
    if (s !== lastStatus) { lastStatus = s; tmv.call('ui.status', JSON.parse(s)); }
  }
  function media(title, subtitle, playing) {
    var m = JSON.stringify({ title: title, subtitle: subtitle, playing: playing });
    if (m !== lastMedia) { lastMedia = m; tmv.call('ui.media', JSON.parse(m)); }
  }

  function player() { return globalThis.ytInitialPlayerResponse || {}; }
  function isWatch() { return location.pathname === '/watch'; }

  // Vietnamese track if there is one, else the first track translated to Vietnamese (json3).
  function trackUrl() {
    var r = player().captions && player().captions.playerCaptionsTracklistRenderer;
    var tracks = (r && r.captionTracks) || [];
    var vi = tracks.filter(function (t) { return t.languageCode === 'vi'; })[0];
    if (vi) return vi.baseUrl + '&fmt=json3';
    return tracks.length ? tracks[0].baseUrl + '&fmt=json3&tlang=vi' : null;
  }

  function start() {
    if (run) stop();
    var video = document.querySelector('video');
    if (!settings.enabled || !isWatch() || !video) return;
    var me = run = { video: video, cues: null, spoken: {}, uid: null, volume: video.volume, href: location.href };
    var details = player().videoDetails || {};
    var report = function () {
      if (run === me) media(details.title || document.title, details.author || '', !video.paused && !video.ended);
    };
    var ended = function () { if (run === me) media('', '', false); };
    me.off = function () {
      video.removeEventListener('timeupdate', tick);
      ['play', 'pause'].forEach(function (e) { video.removeEventListener(e, report); });
      video.removeEventListener('ended', ended);
    };
    ['play', 'pause'].forEach(function (e) { video.addEventListener(e, report); });
    video.addEventListener('ended', ended);
    report();
    var url = trackUrl();
    if (!url) return status('error', 'Video không có phụ đề');
    status('prep', 'Đang chuẩn bị phụ đề…');
    tmv.sendMessage({ type: 'cues', url: url }).then(function (r) {
      if (run !== me) return;
      if (!r || r.error || !r.cues.length) return status('error', 'Không đọc được phụ đề' + (r && r.error ? ': ' + r.error : ''));
      me.cues = r.cues;
      status('read', 'Đang thuyết minh');
      video.addEventListener('timeupdate', tick);
      tick();
    }, function (e) { if (run === me) status('error', e.message); });

    function tick() {
      if (run !== me || !me.cues) return;
      var t = video.currentTime;
      for (var i = 0; i < me.cues.length; i++) {
        var c = me.cues[i];
        if (t >= c.start && t < c.end && !me.spoken[i]) { me.spoken[i] = true; speak(me, c.text); return; }
      }
    }
  }

  function duck(me, on) { me.video.volume = on ? Math.min(me.volume, DUCK) : me.volume; }

  function speak(me, text) {
    hush(me);
    duck(me, true);
    if (settings.engine === 'kokoro') {
      tmv.sendMessage({ type: 'speak', text: text }).then(function (r) {
        if (run !== me || !r || r.error) return duck(me, false);
        play(me, r);
      });
      return;
    }
    var uid = me.uid = 'u' + (++uidSeq);
    tmv.call('tts.speak', { uid: uid, text: text, lang: 'vi-VN', voice: settings.voice, rate: settings.speed });
  }

  // Kokoro PCM (16-bit LE, Base64) played in the page.
  function play(me, r) {
    var Ctx = globalThis.AudioContext || globalThis.webkitAudioContext;
    if (!Ctx) return duck(me, false);
    var raw = atob(r.pcm16), n = raw.length >> 1;
    var ctx = me.audio = me.audio || new Ctx();
    var buf = ctx.createBuffer(1, n, r.sampleRate), data = buf.getChannelData(0);
    for (var i = 0; i < n; i++) {
      var v = raw.charCodeAt(2 * i) | (raw.charCodeAt(2 * i + 1) << 8);
      data[i] = (v > 32767 ? v - 65536 : v) / 32768;
    }
    var src = me.source = ctx.createBufferSource();
    src.buffer = buf;
    src.connect(ctx.destination);
    src.onended = function () { if (me.source === src) duck(me, false); };
    src.start();
  }

  // Stops what this page is saying now.
  function hush(me) {
    if (me.uid) { tmv.call('tts.stop', { uid: me.uid }); me.uid = null; }
    if (me.source) { var s = me.source; me.source = null; s.stop(); }
    tmv.sendMessage({ type: 'cancel' }).catch(function () {});
  }

  function stop() {
    var me = run;
    if (!me) return status('off', 'Đã tắt');
    run = null;
    me.off();
    hush(me);
    duck(me, false);
    if (me.audio) me.audio.close();
    status('off', 'Đã tắt');
  }

  tmv.on('tts.event', function (p) {
    if (run && p.uid === run.uid && p.type !== 'start' && p.type !== 'range') { run.uid = null; duck(run, false); }
  });

  tmv.onMessage(function (msg) {
    if (!msg || msg.type !== 'settings') return;
    var was = settings.enabled;
    settings = Object.assign({}, tmv.DEFAULTS, msg.settings);
    if (was !== settings.enabled) { if (settings.enabled) start(); else stop(); }
    return true;
  });

  // YouTube changes pages without a new document: follow the address.
  var href = null;
  function follow() {
    if (location.href === href) return;
    href = location.href;
    if (isWatch()) start(); else { stop(); media('', '', false); }
  }

  if (tmv.config.autoDub) {
    tmv.sendMessage({ type: 'settings' }).then(function (s) {
      settings = Object.assign({}, tmv.DEFAULTS, s);
    }, function () {}).then(function () {
      follow();
      setInterval(follow, 1000);
    });
  }
})();
