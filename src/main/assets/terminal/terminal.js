// The page of TerminalWebView: xterm.js fitted to the window, talking to the app through the
// bridge object NorrovelTerminal and offering window.term (both listed in TerminalWebView.kt).
// Mobile presentation payloads are UTF-8 text: a snapshot is the text of the session's screen,
// a patch the text appended since its base revision. Lines end in "\n", written as "\r\n".
(function () {
  var bridge = window.NorrovelTerminal;
  var term = new Terminal({
    disableStdin: true,
    fontSize: 13,
    scrollback: 5000,
    theme: { background: '#0E1116', foreground: '#D8DEE9' },
  });
  var fit = new FitAddon.FitAddon();
  var decoder = new TextDecoder();
  var hasSnapshot = false;
  term.loadAddon(fit);
  term.open(document.getElementById('terminal'));
  fit.fit();

  function bytes(base64) {
    var text = atob(base64);
    var out = new Uint8Array(text.length);
    for (var i = 0; i < text.length; i++) out[i] = text.charCodeAt(i);
    return out;
  }

  // RIS (ESC c) clears screen, scrollback and modes in order with the writes queued before it.
  function reset() {
    term.write('\x1bc');
  }

  function mobileText(base64) {
    return decoder.decode(bytes(base64)).replace(/\r?\n/g, '\r\n');
  }

  term.onResize(function (size) { bridge.resize(size.cols, size.rows); });
  term.onTitleChange(function (title) { bridge.title(title); });
  term.element.addEventListener('click', function () { bridge.touched(); });
  window.addEventListener('resize', function () { fit.fit(); });

  window.term = {
    writeBase64: function (data) { term.write(bytes(data)); },
    reset: function () {
      reset();
      hasSnapshot = false;
    },
    copySelection: function () { bridge.copied(term.getSelection()); },
    applySnapshot: function (revision, data) {
      reset();
      term.write(mobileText(data));
      hasSnapshot = true;
    },
    applyPatch: function (revision, data) {
      // A page that was reloaded holds no snapshot to patch.
      if (!hasSnapshot) {
        bridge.resync(-1);
        return;
      }
      term.write(mobileText(data));
    },
  };
  bridge.ready(term.cols, term.rows);
})();
