// Loads engine pages as the WebView would (their <script src> in order, tmv-config-<kind>.js as
// EngineHost.configScript makes it) in a Node vm, with __tmvNative and a small DOM played here.
'use strict';
const vm = require('node:vm');
const fs = require('node:fs');
const path = require('node:path');

const ENGINE = path.join(__dirname, '..', '..', 'main', 'assets', 'engine');
const read = (name) => fs.readFileSync(path.join(ENGINE, name), 'utf8');
const tick = () => new Promise((r) => setImmediate(r));
async function settle() { for (let i = 0; i < 20; i++) await tick(); }

function config(kind) {
  return 'globalThis.__TMV_CONFIG = ' + JSON.stringify({
    context: kind, runtimeId: 'thuyetminhviet-android', extOrigin: 'https://appassets.androidplatform.net',
    version: '0.1.8', build: '9', name: 'Thuyết Minh Việt', debug: false, autoDub: kind === 'tab', tabId: 1,
  }) + ';\n';
}

function element(tag, attrs) {
  const el = {
    tagName: tag, value: '', checked: false, textContent: '', className: '', files: [], children: [], listeners: {},
    addEventListener(type, fn) { (el.listeners[type] = el.listeners[type] || []).push(fn); },
    removeEventListener(type, fn) { el.listeners[type] = (el.listeners[type] || []).filter((f) => f !== fn); },
    dispatch(type) { (el.listeners[type] || []).slice().forEach((fn) => fn({ type, target: el })); },
    appendChild(c) { el.children.push(c); },
    set innerHTML(v) { el.children = []; },
    ...attrs,
  };
  return el;
}

// The elements a page's HTML names by id, and its form fields by name.
function documentFor(html) {
  const byId = {};
  const form = element('form', { elements: {} });
  for (const m of html.matchAll(/<(\w+)[^>]*\bid="([^"]+)"/g)) byId[m[2]] = m[2] === 'settings' ? form : element(m[1]);
  for (const m of html.matchAll(/<(\w+)[^>]*\bname="([^"]+)"/g)) form.elements[m[2]] = element(m[1]);
  return {
    title: '', byId, form,
    getElementById: (id) => byId[id] || null,
    createElement: (tag) => element(tag),
    querySelector: () => null,
    documentElement: { classList: { add() {} } },
  };
}

// native(op, p) answers a call; a thrown error becomes {ok:false,e}.
function load(kind, { native = () => null, document, globals = {} } = {}) {
  const sent = [];
  const listeners = [];
  const channel = {
    postMessage(text) {
      const m = JSON.parse(text);
      sent.push(m);
      if (m.k !== 'c') return;
      Promise.resolve().then(() => native(m.op, m.p)).then(
        (v) => post({ k: 'r', i: m.i, ok: true, v: v === undefined ? null : v }),
        (e) => post({ k: 'r', i: m.i, ok: false, e: e.message }));
    },
    addEventListener(type, fn) { listeners.push(fn); },
  };
  function post(msg) { listeners.forEach((fn) => fn({ data: JSON.stringify(msg) })); }
  const html = kind === 'tab' ? '' : read(kind === 'bg' ? 'background.html' : kind + '.html');
  const ctx = vm.createContext({
    __tmvNative: channel, console, atob, btoa, TextDecoder, setInterval: () => 0, clearInterval() {},
    document: document || documentFor(html), location: { href: '', pathname: '/' }, ...globals,
  });
  const scripts = kind === 'tab' ? ['tmv-config-tab.js', 'main.js', 'content.js']
    : [...html.matchAll(/<script src="([^"]+)"/g)].map((m) => m[1]);
  for (const s of scripts) vm.runInContext(s.startsWith('tmv-config-') ? config(kind) : read(s), ctx, { filename: s });
  let seq = 1000;
  return {
    ctx, sent, document: ctx.document,
    calls: (op) => sent.filter((m) => m.k === 'c' && m.op === op).map((m) => m.p),
    // A delivery {k:'d'}; resolves with the page's ack value.
    async deliver(op, p) {
      const i = ++seq;
      post({ k: 'd', i, op, p });
      for (let n = 0; n < 200; n++) {
        const ack = sent.find((m) => m.k === 'dr' && m.i === i);
        if (ack) return ack.v;
        await tick();
      }
      throw new Error('no ack for ' + op);
    },
  };
}

module.exports = { load, settle, documentFor, element };
