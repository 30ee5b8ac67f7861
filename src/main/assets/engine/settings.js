// Popup and options pages: the settings form saved to storage local, the voice list, and on the
// options page export (file.save) and import (a chosen .json file).
(function () {
  'use strict';
  var tmv = globalThis.tmv;
  var form = document.getElementById('settings');
  var message = document.getElementById('message');
  var KOKORO_VOICES = ['duc_duy', 'diem_trinh', 'hung_thinh', 'manh_dung', 'phat_tai', 'thanh_dat', 'tuan_ngoc',
    'duc_an', 'mai_linh', 'mai_loan', 'my_yen', 'ngoc_huyen', 'thuc_trinh', 'storyvert'];
  var settings = Object.assign({}, tmv.DEFAULTS);
  var systemVoices = [];

  function field(name) { return form.elements[name]; }
  function say(text, error) { message.textContent = text; message.className = error ? 'error' : ''; }

  function voices() {
    var select = field('voice');
    var list = settings.engine === 'kokoro' ? KOKORO_VOICES.map(function (v) { return { value: v, label: v }; })
      : [{ value: '', label: 'Mặc định' }].concat(systemVoices.map(function (v) { return { value: v.name, label: v.name }; }));
    select.innerHTML = '';
    list.forEach(function (v) {
      var o = document.createElement('option');
      o.value = v.value; o.textContent = v.label;
      select.appendChild(o);
    });
  }

  function show() {
    field('enabled').checked = settings.enabled;
    field('engine').value = settings.engine;
    voices();
    field('voice').value = settings.voice;
    field('speed').value = String(settings.speed);
    document.getElementById('speed-value').textContent = settings.speed + '×';
  }

  function save(next) {
    settings = next;
    show();
    return tmv.storage.set('local', { settings: settings });
  }

  // A settings object as exported; anything else is refused.
  function valid(s) {
    return !!s && typeof s === 'object' && !Array.isArray(s) &&
      typeof s.enabled === 'boolean' && (s.engine === 'system' || s.engine === 'kokoro') &&
      typeof s.voice === 'string' && typeof s.speed === 'number' && s.speed >= 0.5 && s.speed <= 2;
  }

  form.addEventListener('change', function (ev) {
    var next = Object.assign({}, settings);
    next.enabled = field('enabled').checked;
    if (next.engine !== field('engine').value) { next.engine = field('engine').value; next.voice = next.engine === 'kokoro' ? KOKORO_VOICES[0] : ''; }
    else next.voice = field('voice').value;
    next.speed = Number(field('speed').value);
    save(next);
  });

  tmv.storage.onChanged(function (changes, area) {
    if (area === 'local' && changes.settings) { settings = Object.assign({}, tmv.DEFAULTS, changes.settings.newValue); show(); }
  });

  var buttons = {
    'open-options': function () { tmv.call('runtime.openOptionsPage'); },
    'close': function () { tmv.call('window.close'); },
    'export': function () {
      tmv.call('file.save', { name: 'thuyet-minh-viet.json', text: JSON.stringify(settings, null, 2) })
        .then(function (ok) { say(ok ? 'Đã xuất cài đặt' : 'Chưa lưu tệp', !ok); }, function (e) { say(e.message, true); });
    },
  };
  Object.keys(buttons).forEach(function (id) {
    var b = document.getElementById(id);
    if (b) b.addEventListener('click', buttons[id]);
  });

  var input = document.getElementById('import');
  if (input) input.addEventListener('change', function () {
    var file = input.files[0];
    if (!file) return;
    file.text().then(JSON.parse).then(function (s) {
      if (!valid(s)) throw new Error('bad');
      return save({ enabled: s.enabled, engine: s.engine, voice: s.voice, speed: s.speed });
    }).then(function () { say('Đã nhập cài đặt'); }, function () { say('Tệp cài đặt không hợp lệ, không có gì thay đổi', true); })
      .then(function () { input.value = ''; });
  });

  tmv.storage.get('local', ['settings']).then(function (items) {
    settings = Object.assign({}, tmv.DEFAULTS, items.settings);
    show();
  });
  // The system's Vietnamese voices, now and whenever they change.
  function setVoices(r) {
    systemVoices = r.voices.filter(function (v) { return /^vi/.test(v.lang); });
    show();
  }
  tmv.call('tts.voices').then(setVoices);
  tmv.on('tts.voiceschanged', setVoices);
})();
