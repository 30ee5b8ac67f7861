'use strict';
const test = require('node:test');
const assert = require('node:assert/strict');
const { load, settle, element } = require('./harness');

const SETTINGS = { enabled: true, engine: 'system', voice: '', speed: 1 };
// storage as EngineHost keeps it: values are the JSON strings the page sent.
function storageNative(store, extra = {}) {
  return (op, p) => {
    if (op === 'storage.get') { const out = {}; (p.keys || Object.keys(store)).forEach((k) => { if (k in store) out[k] = store[k]; }); return out; }
    if (op === 'storage.set') { Object.assign(store, p.items); return null; }
    if (op === 'tts.voices') return { ready: true, voices: [{ name: 'vi-vn-x-gft', lang: 'vi-VN' }, { name: 'en-us', lang: 'en-US' }] };
    if (extra[op]) return extra[op](p);
    return null;
  };
}

test('bridge: hello first, calls answered, deliveries acked', async () => {
  const bg = load('bg', { native: storageNative({}) });
  assert.deepEqual(bg.sent[0], { k: 'f', op: 'hello', p: {} });
  await settle();
  assert.equal(await bg.ctx.tmv.call('diag'), null);
  await assert.rejects(bg.ctx.tmv.call('nope').then(() => { throw new Error('Không hỗ trợ: nope'); }), /Không hỗ trợ/);
  assert.equal(await bg.deliver('port.connect', { portId: 'p1' }), null);
  // a runtime message is answered as EngineHost.sendMessage reads it
  const ack = await bg.deliver('msg', { data: JSON.stringify({ type: 'settings' }), sender: {} });
  assert.deepEqual(ack, { hasListener: true, responded: true, response: SETTINGS });
});

test('popup: settings read, changed and saved; options page and close', async () => {
  const store = { settings: JSON.stringify({ ...SETTINGS, speed: 1.5 }) };
  const popup = load('popup', { native: storageNative(store) });
  await settle();
  const f = popup.document.form.elements;
  assert.equal(f.speed.value, '1.5');
  assert.equal(f.enabled.checked, true);
  assert.deepEqual(f.voice.children.map((o) => o.value), ['', 'vi-vn-x-gft']);
  f.enabled.checked = false;
  f.engine.value = 'kokoro';
  popup.document.form.dispatch('change');
  await settle();
  assert.deepEqual(JSON.parse(store.settings), { enabled: false, engine: 'kokoro', voice: 'duc_duy', speed: 1.5 });
  popup.document.byId['open-options'].dispatch('click');
  popup.document.byId.close.dispatch('click');
  assert.equal(popup.calls('runtime.openOptionsPage').length, 1);
  assert.equal(popup.calls('window.close').length, 1);
  // a change made elsewhere shows here
  await popup.deliver('storage.changed', { area: 'local', changes: { settings: { newValue: JSON.stringify({ ...SETTINGS, speed: 0.8 }) } } });
  assert.equal(f.speed.value, '0.8');
});

test('options: export through file.save, import of a good and a bad file', async () => {
  const store = { settings: JSON.stringify(SETTINGS) };
  const saved = [];
  const options = load('options', { native: storageNative(store, { 'file.save': (p) => { saved.push(p); return true; } }) });
  await settle();
  const $ = options.document.byId;
  $.export.dispatch('click');
  await settle();
  assert.equal(saved[0].name, 'thuyet-minh-viet.json');
  assert.deepEqual(JSON.parse(saved[0].text), SETTINGS);
  assert.equal($.message.textContent, 'Đã xuất cài đặt');

  const file = (text) => ({ text: () => Promise.resolve(text) });
  $.import.files = [file(JSON.stringify({ enabled: false, engine: 'kokoro', voice: 'mai_linh', speed: 1.2 }))];
  $.import.dispatch('change');
  await settle();
  assert.deepEqual(JSON.parse(store.settings), { enabled: false, engine: 'kokoro', voice: 'mai_linh', speed: 1.2 });
  assert.equal($.message.className, '');

  for (const bad of ['không phải JSON', JSON.stringify({ enabled: 'có', engine: 'system', voice: '', speed: 1 }), '[]']) {
    const before = store.settings;
    $.import.files = [file(bad)];
    $.import.dispatch('change');
    await settle();
    assert.equal(store.settings, before);
    assert.equal($.message.className, 'error');
  }
});

// The tab and the background joined as EngineHost joins them: msg.send from the tab is
// delivered to the background as 'msg' and answered with its ack.
function tabWithBackground({ captions, settings = SETTINGS }) {
  const store = { settings: JSON.stringify(settings) };
  let bg, tab;
  const fetched = [];
  bg = load('bg', {
    native: storageNative(store, {
      'msg.send': async (p) => ({ ok: true, ...(await tab.deliver('msg', { data: p.data, sender: {} })) }),
      'fetch.start': (p) => {
        fetched.push(p.url);
        setImmediate(async () => {
          const body = Buffer.from(JSON.stringify(captions));
          await bg.deliver('fetch.chunk', { id: p.id, b64: body.subarray(0, 20).toString('base64') });
          await bg.deliver('fetch.chunk', { id: p.id, b64: body.subarray(20).toString('base64') });
          await bg.deliver('fetch.end', { id: p.id });
        });
        return { ok: true, status: 200, headers: [], url: p.url };
      },
    }),
  });
  const video = element('video', { currentTime: 0, volume: 1, paused: false, ended: false });
  const status = [];
  const media = [];
  tab = load('tab', {
    native: async (op, p) => {
      if (op === 'msg.send') {
        const v = await bg.deliver('msg', { data: p.data, sender: { tab: { id: 1 } } });
        return { ok: true, ...v };
      }
      if (op === 'ui.status') status.push(p.state);
      if (op === 'ui.media') media.push(p);
      return null;
    },
    document: { title: 'Bài hát - YouTube', querySelector: (s) => (s === 'video' ? video : null) },
    globals: {
      location: { href: 'https://m.youtube.com/watch?v=abc', pathname: '/watch' },
      ytInitialPlayerResponse: {
        videoDetails: { title: 'Bài hát', author: 'Kênh A' },
        captions: { playerCaptionsTracklistRenderer: { captionTracks: [
          { baseUrl: 'https://m.youtube.com/api/timedtext?v=abc&lang=en', languageCode: 'en' },
          { baseUrl: 'https://m.youtube.com/api/timedtext?v=abc&lang=vi', languageCode: 'vi' },
        ] } },
      },
    },
  });
  return { bg, tab, video, status, media, fetched, store };
}

const CAPTIONS = { events: [
  { tStartMs: 0, dDurationMs: 2000, segs: [{ utf8: 'Xin chào' }] },
  { tStartMs: 2000, dDurationMs: 1500, segs: [{ utf8: 'các ' }, { utf8: 'bạn' }] },
  { tStartMs: 3500 },
] };

test('content: speaks the right cue at its time, reports prep, read, media and off', async () => {
  const { bg, tab, video, status, media, fetched } = tabWithBackground({ captions: CAPTIONS });
  await settle(); await settle();
  assert.deepEqual(fetched, ['https://m.youtube.com/api/timedtext?v=abc&lang=vi&fmt=json3']);
  assert.deepEqual(status, ['prep', 'read']);
  assert.deepEqual(media[0], { title: 'Bài hát', subtitle: 'Kênh A', playing: true });
  // the first cue at 0 s
  assert.equal(tab.calls('tts.speak')[0].text, 'Xin chào');
  assert.equal(video.volume, 0.25);
  await tab.deliver('tts.event', { uid: tab.calls('tts.speak')[0].uid, type: 'end' });
  assert.equal(video.volume, 1);
  video.currentTime = 2.4;
  video.dispatch('timeupdate');
  video.dispatch('timeupdate');
  await settle();
  const spoken = tab.calls('tts.speak');
  assert.equal(spoken.length, 2);
  assert.deepEqual([spoken[1].text, spoken[1].lang, spoken[1].rate], ['các bạn', 'vi-VN', 1]);
  video.paused = true;
  video.dispatch('pause');
  await settle();
  assert.equal(media.at(-1).playing, false);
  // narration turned off in the settings: the tab stops
  await bg.deliver('storage.changed', { area: 'local', changes: { settings: { newValue: JSON.stringify({ ...SETTINGS, enabled: false }) } } });
  await settle();
  assert.equal(status.at(-1), 'off');
  assert.ok(tab.calls('tts.stop').length >= 1);
});

test('content: a video with no Vietnamese cues reports an error', async () => {
  const { status } = tabWithBackground({ captions: { events: [] } });
  await settle(); await settle();
  assert.deepEqual(status, ['prep', 'error']);
});

test('kokoro: a cue becomes the lexicon ids, padded with 0, and comes back as PCM', async () => {
  const lexicon = '# symbol<TAB>id\nb\t3\nà\t7\n \t9\n';
  const synth = [];
  const bg = load('bg', { native: storageNative({ settings: JSON.stringify({ ...SETTINGS, engine: 'kokoro', voice: 'mai_linh' }) }, {
    'kokoro.lexicon': () => lexicon,
    'kokoro.synth': (p) => { synth.push(p); return { pcm16: 'AAA=' }; },
  }) });
  await settle();
  // "Bà" typed decomposed still finds the NFC entry; unknown symbols are left out
  const r = await bg.deliver('msg', { data: JSON.stringify({ type: 'speak', text: 'Ba\u0300 b#' }), sender: {} });
  assert.deepEqual(synth[0].ids, [[0, 3, 7, 9, 3, 0]]);
  assert.equal(synth[0].voice, 'mai_linh');
  assert.deepEqual(r.response, { pcm16: 'AAA=', sampleRate: 24000 });
  await bg.deliver('msg', { data: JSON.stringify({ type: 'speak', text: 'b' }), sender: {} });
  assert.equal(bg.calls('kokoro.lexicon').length, 1);
});
