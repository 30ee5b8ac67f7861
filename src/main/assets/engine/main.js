// Bridge client for every engine context (background, popup, options, tab) over __tmvNative.
// Page -> native: {k:'c',i,op,p} answered {k:'r',i,ok,v|e}; {k:'f',op,p} needs no answer.
// Native -> page: deliveries {k:'d',i,op,p}, acked {k:'dr',i,v}.
(function () {
  'use strict';
  var cfg = globalThis.__TMV_CONFIG;
  var native = globalThis.__tmvNative;
  // Not one of our pages (the tab script runs on every page), or already set up.
  if (!cfg || !native || globalThis.tmv) return;

  var seq = 0;
  var calls = {};
  var listeners = {};

  function post(msg) { native.postMessage(JSON.stringify(msg)); }

  function call(op, p) {
    return new Promise(function (resolve, reject) {
      var i = ++seq;
      calls[i] = { resolve: resolve, reject: reject };
      post({ k: 'c', i: i, op: op, p: p || {} });
    });
  }

  function fire(op, p) { post({ k: 'f', op: op, p: p || {} }); }

  function on(op, fn) { (listeners[op] = listeners[op] || []).push(fn); }

  // A delivery runs its listeners; the first answer that is not undefined is the ack's value.
  function deliver(op, p) {
    if (op === 'msg') return onMsg(p);
    var out;
    (listeners[op] || []).forEach(function (fn) {
      var v = fn(p);
      if (out === undefined) out = v;
    });
    return out;
  }

  // runtime message: EngineHost reads hasListener / responded / response from the ack.
  function onMsg(p) {
    var fns = listeners.message || [];
    var data = JSON.parse(p.data);
    var answers = fns.map(function (fn) { return fn(data, p.sender); });
    return Promise.all(answers).then(function (all) {
      var response = all.filter(function (v) { return v !== undefined; })[0];
      return { hasListener: fns.length > 0, responded: response !== undefined, response: response === undefined ? null : response };
    });
  }

  native.addEventListener('message', function (ev) {
    var m = JSON.parse(ev.data);
    if (m.k === 'r') {
      var c = calls[m.i];
      if (!c) return;
      delete calls[m.i];
      if (m.ok) c.resolve(m.v); else c.reject(new Error(m.e));
    } else if (m.k === 'd') {
      Promise.resolve(deliver(m.op, m.p)).catch(function () { return null; }).then(function (v) {
        post({ k: 'dr', i: m.i, v: v === undefined ? null : v });
      });
    }
  });

  // Values travel as JSON strings, so any JSON value can be stored.
  function parseItems(o) {
    var out = {};
    Object.keys(o || {}).forEach(function (k) { out[k] = JSON.parse(o[k]); });
    return out;
  }

  var storage = {
    get: function (area, keys) {
      return call('storage.get', { area: area, keys: keys || null }).then(parseItems);
    },
    set: function (area, items) {
      var wire = {};
      Object.keys(items).forEach(function (k) { wire[k] = JSON.stringify(items[k]); });
      return call('storage.set', { area: area, items: wire });
    },
    onChanged: function (fn) {
      on('storage.changed', function (p) {
        var changes = {};
        Object.keys(p.changes).forEach(function (k) {
          var c = p.changes[k];
          changes[k] = {
            oldValue: c.oldValue === undefined ? undefined : JSON.parse(c.oldValue),
            newValue: c.newValue === undefined ? undefined : JSON.parse(c.newValue),
          };
        });
        fn(changes, p.area);
      });
    },
  };

  // Messages between contexts; target 'tab' reaches the tab, anything else the other pages.
  function sendMessage(data, target) {
    return call('msg.send', { target: target || 'runtime', data: JSON.stringify(data) }).then(function (r) {
      if (!r.ok) throw new Error(r.error);
      return r.responded ? r.response : undefined;
    });
  }

  var DEFAULTS = { enabled: true, engine: 'system', voice: '', speed: 1 };

  globalThis.tmv = {
    config: cfg,
    call: call,
    fire: fire,
    on: on,
    onMessage: function (fn) { on('message', fn); },
    sendMessage: sendMessage,
    storage: storage,
    DEFAULTS: DEFAULTS,
    log: function (text, level) { fire('log', { text: String(text), level: level || 'info' }); },
  };

  fire('hello');
})();
