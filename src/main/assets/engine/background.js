// Background page: keeps the settings, fetches caption tracks for the tab and, for the Kokoro
// engine, turns text into phoneme ids and asks native for the speech.
(function () {
  'use strict';
  var tmv = globalThis.tmv;
  var settings = Object.assign({}, tmv.DEFAULTS);
  var loaded = tmv.storage.get('local', ['settings']).then(function (items) {
    settings = Object.assign({}, tmv.DEFAULTS, items.settings);
    if (!items.settings) return tmv.storage.set('local', { settings: settings });
  });

  // A settings change reaches the tab too (the tab has no storage of its own).
  tmv.storage.onChanged(function (changes, area) {
    if (area !== 'local' || !changes.settings) return;
    settings = Object.assign({}, tmv.DEFAULTS, changes.settings.newValue);
    tmv.sendMessage({ type: 'settings', settings: settings }, 'tab').catch(function () {});
  });

  // --- fetch through native, body joined from fetch.chunk until fetch.end ---
  var fetches = {};
  var fetchSeq = 0;
  function bytes(b64) {
    var s = atob(b64), out = new Uint8Array(s.length);
    for (var i = 0; i < s.length; i++) out[i] = s.charCodeAt(i);
    return out;
  }
  tmv.on('fetch.chunk', function (p) { var f = fetches[p.id]; if (f) f.parts.push(bytes(p.b64)); });
  tmv.on('fetch.end', function (p) {
    var f = fetches[p.id];
    if (!f) return;
    delete fetches[p.id];
    var all = new Uint8Array(f.parts.reduce(function (n, b) { return n + b.length; }, 0)), at = 0;
    f.parts.forEach(function (b) { all.set(b, at); at += b.length; });
    f.resolve(new TextDecoder('utf-8').decode(all));
  });
  tmv.on('fetch.error', function (p) {
    var f = fetches[p.id];
    if (!f) return;
    delete fetches[p.id];
    f.reject(new Error(p.message));
  });
  function fetchText(url) {
    var id = 'f' + (++fetchSeq);
    var done = new Promise(function (resolve, reject) { fetches[id] = { parts: [], resolve: resolve, reject: reject }; });
    current.fetchId = id;
    return tmv.call('fetch.start', { id: id, url: url }).then(function (meta) {
      if (!meta.ok) { delete fetches[id]; throw new Error(meta.error); }
      if (meta.status !== 200) { tmv.call('fetch.abort', { id: id }); delete fetches[id]; throw new Error('HTTP ' + meta.status); }
      return done;
    });
  }

  // What the tab is waiting on, so a new page or a dropped cue can cancel it.
  var current = { fetchId: null, reqIds: [] };
  function cancel() {
    if (current.fetchId && fetches[current.fetchId]) {
      tmv.call('fetch.abort', { id: current.fetchId });
      fetches[current.fetchId].reject(new Error('AbortError'));
      delete fetches[current.fetchId];
    }
    current.reqIds.forEach(function (reqId) { tmv.call('kokoro.cancel', { reqId: reqId }); });
    current = { fetchId: null, reqIds: [] };
  }

  // Caption track (json3) -> cues in seconds.
  function cues(text) {
    var events = JSON.parse(text).events || [];
    return events.filter(function (e) { return e.segs; }).map(function (e) {
      return {
        start: e.tStartMs / 1000,
        end: (e.tStartMs + (e.dDurationMs || 0)) / 1000,
        text: e.segs.map(function (s) { return s.utf8; }).join('').replace(/\s+/g, ' ').trim(),
      };
    }).filter(function (c) { return c.text; });
  }

  // --- Kokoro: lexicon "symbol<TAB>id" lines, '#' starts a comment; id 0 pads each chunk ---
  var lexicon = null;
  function readLexicon() {
    if (!lexicon) {
      lexicon = tmv.call('kokoro.lexicon').then(function (text) {
        var map = {};
        text.split('\n').forEach(function (line) {
          if (!line || line[0] === '#') return;
          var tab = line.lastIndexOf('\t');
          if (tab > 0) map[line.slice(0, tab)] = Number(line.slice(tab + 1));
        });
        return map;
      });
      lexicon.catch(function () { lexicon = null; });
    }
    return lexicon;
  }
  var CHUNK = 400;
  function phonemeIds(map, text) {
    var ids = [];
    Array.from(text.normalize('NFC').toLowerCase()).forEach(function (ch) {
      if (map[ch] !== undefined) ids.push(map[ch]);
    });
    var chunks = [];
    for (var i = 0; i < ids.length; i += CHUNK) chunks.push([0].concat(ids.slice(i, i + CHUNK), [0]));
    return chunks;
  }
  var reqSeq = 0;
  function kokoroSpeak(text) {
    return readLexicon().then(function (map) {
      var ids = phonemeIds(map, text);
      var reqId = ++reqSeq;
      current.reqIds.push(reqId);
      return tmv.call('kokoro.synth', { ids: ids, voice: settings.voice || 'duc_duy', speed: settings.speed, reqId: reqId })
        .finally(function () { current.reqIds = current.reqIds.filter(function (r) { return r !== reqId; }); });
    }).then(function (r) { return { pcm16: r.pcm16, sampleRate: 24000 }; });
  }

  tmv.onMessage(function (msg) {
    var fail = function (e) { return { error: e.message }; };
    switch (msg && msg.type) {
      case 'settings': return loaded.then(function () { return settings; });
      case 'cues': return fetchText(msg.url).then(function (t) { return { cues: cues(t) }; }, fail);
      case 'speak': return kokoroSpeak(msg.text).catch(fail);
      case 'cancel': cancel(); return true;
    }
  });
})();
