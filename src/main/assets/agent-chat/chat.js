// The agent chat surface. AgentChatActivity calls window.norrovelChat.receive(message) with the
// ops clear, theme, snapshot, append, earlier, pending and load-earlier; the page answers through
// window.NorroVelChat.postMessage with ready, earlier, copy and open. All text goes in as text.
(function () {
  var transcript = document.getElementById('transcript');
  var pending = document.getElementById('pending');
  var nodes = {};
  var generation = -1;
  var cursor = null;
  var atHead = true;

  function post(message) {
    window.NorroVelChat.postMessage(JSON.stringify(message));
  }

  function link(url, label) {
    var anchor = document.createElement('a');
    anchor.href = '#';
    anchor.textContent = label;
    anchor.onclick = function (event) {
      event.preventDefault();
      post({ op: 'open', url: url });
    };
    return anchor;
  }

  // Web links and absolute file paths with an extension open through the app.
  function linkify(parent, text) {
    var pattern = /https?:\/\/[^\s<>"')\]]+|(?<=^|\s)~?\/[\w.\-\/]+\.[A-Za-z0-9]+/g;
    var last = 0;
    var match;
    while ((match = pattern.exec(text))) {
      parent.appendChild(document.createTextNode(text.slice(last, match.index)));
      parent.appendChild(link(match[0], match[0]));
      last = match.index + match[0].length;
    }
    parent.appendChild(document.createTextNode(text.slice(last)));
  }

  function pre(text) {
    var node = document.createElement('pre');
    node.textContent = text;
    return node;
  }

  function renderBlock(block) {
    var node = document.createElement('div');
    node.className = block.type;
    if (block.type === 'text') {
      linkify(node, block.text || '');
    } else if (block.type === 'tool-call') {
      node.textContent = block.name || '';
      node.appendChild(pre(block.input || ''));
    } else if (block.type === 'tool-result') {
      if (block.isError === true) node.className += ' error';
      node.appendChild(pre(block.output || ''));
    } else if (block.type === 'image-ref') {
      var label = block.alt || block.name || block.url || '';
      if (block.url) node.appendChild(link(block.url, label));
      else node.textContent = label;
    } else {
      return null;
    }
    if (block.truncated === true) node.appendChild(document.createTextNode('\u2026'));
    return node;
  }

  function plainText(message) {
    return (message.blocks || []).map(function (block) {
      return block.text || block.input || block.output || block.url || '';
    }).join('\n');
  }

  function renderMessage(message) {
    var node = document.createElement('div');
    node.className = 'message ' + (message.role || 'assistant');
    var copy = document.createElement('button');
    copy.className = 'copy';
    copy.textContent = 'Copy';
    copy.onclick = function () { post({ op: 'copy', data: plainText(message) }); };
    node.appendChild(copy);
    var role = document.createElement('div');
    role.className = 'role';
    role.textContent = message.role || 'assistant';
    node.appendChild(role);
    (Array.isArray(message.blocks) ? message.blocks : []).forEach(function (block) {
      var child = block && renderBlock(block);
      if (child) node.appendChild(child);
    });
    return node;
  }

  // A message whose id is already shown replaces it in place; a new one goes before the given
  // node, or at the end.
  function put(message, before) {
    if (!message || typeof message.id !== 'string') return;
    var node = renderMessage(message);
    var old = nodes[message.id];
    if (old) transcript.replaceChild(node, old);
    else transcript.insertBefore(node, before || null);
    nodes[message.id] = node;
  }

  function atBottom() {
    return window.innerHeight + window.scrollY >= document.body.scrollHeight - 40;
  }

  function toBottom() {
    window.scrollTo(0, document.body.scrollHeight);
  }

  function page(message) {
    if (typeof message.cursor === 'number') cursor = message.cursor;
    atHead = message.atHead === true || typeof message.cursor !== 'number';
  }

  function clear() {
    transcript.textContent = '';
    nodes = {};
    generation = -1;
    cursor = null;
    atHead = true;
  }

  function receive(message) {
    var list = Array.isArray(message.messages) ? message.messages : [];
    switch (message.op) {
      case 'clear':
        clear();
        break;
      case 'theme':
        document.body.className = message.theme === 'dark' ? 'dark' : '';
        break;
      case 'snapshot':
        clear();
        generation = message.generation;
        page(message);
        list.forEach(function (item) { put(item); });
        toBottom();
        break;
      case 'append':
        var follow = atBottom();
        list.forEach(function (item) { put(item); });
        if (follow) toBottom();
        break;
      case 'earlier':
        // Older messages go above the first one shown, keeping the view where it was.
        var first = transcript.firstChild;
        var height = document.body.scrollHeight;
        list.forEach(function (item) { put(item, first); });
        window.scrollBy(0, document.body.scrollHeight - height);
        page(message);
        break;
      case 'load-earlier':
        if (!atHead && cursor !== null) post({ op: 'earlier', generation: generation, cursor: cursor });
        break;
      case 'pending':
        // The send in flight; an empty text or an observed message clears it.
        pending.textContent = '';
        pending.hidden = !message.text || message.state === 'observed';
        pending.className = message.state || '';
        if (pending.hidden) break;
        pending.appendChild(document.createTextNode(message.text));
        var state = document.createElement('span');
        state.className = 'state';
        state.textContent = message.state + (message.error ? ': ' + message.error : '');
        pending.appendChild(state);
        toBottom();
        break;
    }
  }

  window.norrovelChat = { receive: receive };
  post({ op: 'ready' });
})();
