/* Team Sessions page: loads the browser state, follows the event stream, and drives sign-in, rooms and chat. */
(function () {
  'use strict';
  var $ = function (id) { return document.getElementById(id); };
  var query = new URLSearchParams(location.search);
  var state = null;            // what the page shows
  var stream = null;           // the EventSource
  var streamState = null;      // the last state the stream described, the base for its deltas
  var pollTimer = 0, reopenTimer = 0, roomsTimer = 0, reopenDelay = 2000;
  var catalog = [];            // rooms from /api/v1/rooms when clientHttpRooms
  var catalogLoadedFor = '';
  var dominoTried = false;
  var signingOut = false;      // set while this tab signs out, so the ended-session note is not shown
  var shownKeys = [], lastRoomsKey = null, lastJoinedKey = null;
  var pendingSend = null;      // {text, requestId} kept for a retry of the same text

  function el(tag, cls, text) {
    var node = document.createElement(tag);
    if (cls) node.className = cls;
    if (text !== undefined && text !== null) node.textContent = String(text);
    return node;
  }

  function notice(text) {
    $('notice').textContent = text || '';
    $('notice').hidden = !text;
  }

  function delay(ms) { return new Promise(function (done) { setTimeout(done, ms); }); }

  function requestId() {
    var bytes = crypto.getRandomValues(new Uint8Array(16));
    return Array.prototype.map.call(bytes, function (b) { return (b < 16 ? '0' : '') + b.toString(16); }).join('');
  }

  // ---- HTTP ----
  async function call(method, path, fields) {
    var options = { method: method, credentials: 'same-origin', headers: { 'Accept': 'application/json' } };
    if (method === 'POST') {
      options.headers['X-ITS-CSRF'] = state ? state.csrf : '';
      options.body = new URLSearchParams(fields || {});
    }
    var response = await fetch(path, options);
    var body = null;
    try { body = await response.json(); } catch (e) { body = null; }
    if (!response.ok) {
      var error = new Error(body && body.error ? body.error + (body.requestId ? ' (request ' + body.requestId + ')' : '')
        : 'Request failed with status ' + response.status + '.');
      error.status = response.status;
      throw error;
    }
    return { status: response.status, body: body };
  }

  async function post(path, fields) {
    var answer = await call('POST', path, fields);
    if (answer.status === 202 && answer.body) accept(answer.body);
    return answer;
  }

  // Posts, retrying for a few seconds while a 409 says another operation is finishing.
  async function postPatiently(path, fields) {
    for (var tries = 0; ; tries++) {
      try { return await post(path, fields); } catch (e) {
        if (e.status !== 409 || tries >= 12) throw e;
        await delay(250);
      }
    }
  }

  // Runs an action and shows its error; returns false when it failed.
  async function attempt(action) {
    try { await action(); notice(''); return true; } catch (e) { notice(e.message || String(e)); return false; }
  }

  async function loadState() {
    var answer = await call('GET', '/api/v1/state');
    accept(answer.body, true);
  }

  // Takes a full state unless it is older than the one shown for the same session.
  function accept(next, force) {
    if (!next) return;
    if (!force && state && next.session === state.session && next.revision < state.revision) return;
    if (state && state.user && !next.user && next.session !== state.session && !signingOut) notice('Signed out: your session ended.');
    state = next;
    render();
  }

  // ---- Event stream ----
  function openStream() {
    closeStream();
    var source = new EventSource('/api/v1/events?transcript=2');
    stream = source;
    source.addEventListener('open', function () { if (stream === source) { stopPolling(); reopenDelay = 2000; } });
    source.addEventListener('state', function (event) {
      streamState = JSON.parse(event.data);
      accept(streamState);
    });
    source.addEventListener('delta', function (event) { applyDelta(JSON.parse(event.data)); });
    source.addEventListener('expired', function () {
      closeStream();
      loadState().then(openStream, startPolling);
    });
    source.addEventListener('capacity', function (event) {
      closeStream();
      var limit = '';
      try { limit = JSON.parse(event.data).maximumTabs; } catch (e) { limit = ''; }
      notice('Too many tabs are open for this session' + (limit ? ' (at most ' + limit + ')' : '') + '. This tab updates every few seconds.');
      startPolling();
      reopenTimer = setTimeout(openStream, 60000);
    });
    source.addEventListener('room-directory-refresh', function () {
      if (state && state.clientHttpRooms) loadRooms();
    });
    source.addEventListener('error', function () {
      if (stream !== source) return;
      closeStream();
      startPolling();
      loadState().catch(function () {});
      reopenTimer = setTimeout(openStream, reopenDelay);
      reopenDelay = Math.min(reopenDelay * 2, 30000);
    });
  }

  function closeStream() {
    clearTimeout(reopenTimer);
    reopenTimer = 0;
    if (stream) stream.close();
    stream = null;
    streamState = null;
  }

  function applyDelta(delta) {
    var update = delta.messageUpdate;
    if (!streamState || !update || update.baseRevision !== streamState.revision) {
      // The stream and this page disagree: fetch the whole state and start a fresh stream.
      closeStream();
      loadState().then(openStream, startPolling);
      return;
    }
    var messages = streamState.messages || [];
    var entries = update.entries || [];
    if (update.mode === 'append') messages = messages.concat(entries);
    else if (update.mode === 'trim-append') messages = messages.slice(update.removeFirst || 0).concat(entries);
    else messages = entries.slice();
    var next = Object.assign({}, streamState, delta);
    delete next.messageUpdate;
    next.messages = messages;
    streamState = next;
    accept(next);
  }

  function startPolling() {
    if (pollTimer) return;
    pollTimer = setInterval(function () {
      // Once the state loads again with no stream and no planned reopen, the stream starts again.
      loadState().then(function () { if (!stream && !reopenTimer) { notice(''); openStream(); } }, function () {});
    }, 4000);
  }

  function stopPolling() {
    clearInterval(pollTimer);
    pollTimer = 0;
  }

  // ---- Rooms directory (HTTP directories) ----
  async function loadRooms() {
    clearTimeout(roomsTimer);
    try {
      var answer = await call('GET', '/api/v1/rooms');
      catalog = answer.body.rooms || [];
      var age = Number(answer.body.maxAgeSeconds) || 30;
      roomsTimer = setTimeout(loadRooms, age * 1000);
      render();
    } catch (e) {
      notice(e.message);
    }
  }

  // ---- Rendering ----
  function render() {
    if (!state) return;
    var signedIn = !!state.user;
    $('footer').textContent = 'Bridge ' + (state.version || '') + ' · ' + (state.mode || '') +
      (state.directorySource ? ' · directory ' + state.directorySource : '');
    $('status').hidden = false;
    $('busy').hidden = !state.busy;
    $('phase').textContent = state.phase || '';
    $('detail').textContent = state.detail || '';
    $('account').hidden = !signedIn;
    $('signin').hidden = signedIn;
    $('login-form').hidden = !!state.clientHttpRooms;
    $('signin-note').hidden = !state.clientHttpRooms;
    $('login-button').disabled = !!state.busy;
    $('workspace').hidden = !signedIn;
    $('domino-link').hidden = !state.dominoSignInEnabled;
    if (state.dominoSignInEnabled && isPlainPath(state.dominoSignInPath)) $('domino-anchor').href = state.dominoSignInPath;
    if (!signedIn) {
      catalogLoadedFor = '';
      RoomContent.update('');
      maybeDominoSignIn();
      return;
    }
    if (query.get('admin') === '1' && state.administrator) { query.delete('admin'); location.replace('/admin'); return; }
    $('user-name').textContent = state.user.name;
    renderAvailability(state.user.availability);
    $('admin-link').hidden = !state.administrator;
    if (state.clientHttpRooms && catalogLoadedFor !== state.session) {
      catalogLoadedFor = state.session;
      loadRooms();
    }
    renderRooms();
    renderJoined();
    renderRoom();
  }

  function isPlainPath(path) {
    return typeof path === 'string' && /^\/(?!\/)/.test(path);
  }

  function renderAvailability(value) {
    var select = $('availability');
    var known = ['online', 'busy', 'meeting'].indexOf(value) >= 0;
    var extra = select.querySelector('option[data-extra]');
    if (!known && value) {
      if (!extra) {
        extra = el('option');
        extra.dataset.extra = '1';
        extra.disabled = true;
        select.appendChild(extra);
      }
      extra.value = value;
      extra.textContent = value.charAt(0).toUpperCase() + value.slice(1);
    } else if (extra) {
      extra.remove();
    }
    if (document.activeElement !== select) select.value = value;
  }

  function joinedIds() {
    return (state.joinedRooms || []).map(function (room) { return room.id; });
  }

  function renderRooms() {
    var rooms = state.clientHttpRooms ? catalog : (state.rooms || []);
    var joined = joinedIds();
    var key = JSON.stringify([rooms, joined, state.directoryAvailable]);
    if (key === lastRoomsKey) return;   // rebuilding only on change keeps clicks from landing on replaced buttons
    lastRoomsKey = key;
    var list = $('rooms');
    list.textContent = '';
    rooms.forEach(function (room) {
      var item = el('li');
      var button = el('button', 'room-entry');
      button.type = 'button';
      var name = el('span', 'room-title', room.name);
      if (room.requiresPassword) name.appendChild(el('span', 'lock', 'password'));
      if (joined.indexOf(room.id) >= 0) name.appendChild(el('span', 'joined-mark', 'joined'));
      button.appendChild(name);
      if (room.category) button.appendChild(el('span', 'room-category', room.category));
      if (room.description) button.appendChild(el('span', 'room-description', room.description));
      button.addEventListener('click', function () { enterRoom(room); });
      item.appendChild(button);
      list.appendChild(item);
    });
    $('rooms-empty').hidden = rooms.length > 0;
    if (!rooms.length) $('rooms-empty').textContent = state.directoryAvailable === false ? 'The room directory is unavailable.' : 'No rooms available.';
  }

  function renderJoined() {
    var list = $('joined');
    var selected = state.room ? state.room.id : '';
    var rooms = state.joinedRooms || [];
    var key = JSON.stringify([rooms, selected]);
    if (key === lastJoinedKey) return;
    lastJoinedKey = key;
    list.textContent = '';
    rooms.forEach(function (room) {
      var item = el('li', room.id === selected ? 'selected' : '');
      var button = el('button', 'joined-entry');
      button.type = 'button';
      button.appendChild(el('span', 'room-title', room.name));
      if (room.unread > 0) button.appendChild(el('span', 'unread', room.unread));
      button.appendChild(el('span', 'room-meta', room.phase + ' · ' + room.participantCount + ' present · history ' + String(room.archiveStatus || '').toLowerCase()));
      button.addEventListener('click', function () { enterRoom(room); });
      item.appendChild(button);
      list.appendChild(item);
    });
    $('joined-empty').hidden = rooms.length > 0;
  }

  function renderRoom() {
    var room = state.room;
    $('room').hidden = !room;
    $('no-room').hidden = !!room;
    RoomContent.update(state.roomContentUrl || '');
    if (!room) { $('transcript').dataset.room = ''; return; }
    $('room-name').textContent = room.name;
    $('room-phase').textContent = state.roomPhase || '';
    var archive = state.archive;
    $('archive').hidden = !archive;
    if (archive) {
      var status = String(archive.status || '').toLowerCase();
      var line = $('archive');
      line.textContent = '';
      line.className = 'archive archive-' + status;
      line.append(el('span', 'tag', 'history ' + status), ' ' + (archive.detail || ''));
      if (archive.count && String(archive.detail).indexOf(String(archive.count)) < 0) {
        line.append(' (' + archive.count + ' messages' + (archive.source ? ' from ' + archive.source : '') + ')');
      }
    }
    var participants = state.participants || [];
    $('participants').textContent = participants.length ? participants.join(', ') : 'none reported';
    var inRoom = state.roomPhase === 'IN_ROOM';
    $('send-text').disabled = !inRoom;
    $('send-button').disabled = !inRoom;
    $('roster-button').disabled = !inRoom;
    $('preview-button').disabled = !inRoom;
    renderTranscript(room.id, state.messages || []);
  }

  // Updates the list in place when the new transcript continues the shown one, else rebuilds it.
  function renderTranscript(roomId, messages) {
    var keys = messages.map(function (m) { return m.id + '|' + m.time + '|' + m.archived + '|' + m.kind; });
    var list = $('transcript');
    var atBottom = list.scrollHeight - list.scrollTop - list.clientHeight < 40;
    var old = list.dataset.room === roomId ? shownKeys : [];
    var drop = keys.length ? old.indexOf(keys[0]) : -1;
    var kept = drop < 0 ? 0 : old.length - drop;
    for (var i = 0; i < kept; i++) if (old[drop + i] !== keys[i]) { kept = 0; drop = -1; break; }
    if (drop < 0 || kept > keys.length) { list.textContent = ''; kept = 0; drop = 0; }
    for (var d = 0; d < drop; d++) list.removeChild(list.firstChild);
    for (var n = kept; n < messages.length; n++) list.appendChild(messageItem(messages[n]));
    if (atBottom || list.dataset.room !== roomId) list.scrollTop = list.scrollHeight;
    list.dataset.room = roomId;
    shownKeys = keys;
  }

  function messageItem(message) {
    var presence = message.kind === 'presence';
    var item = el('li', 'msg' + (presence ? ' presence' : '') + (message.mine ? ' mine' : '') + (message.archived ? ' archived' : ''));
    var time = el('time', 'msg-time', formatTime(message.time));
    if (message.time) time.dateTime = message.time;
    item.appendChild(time);
    if (presence) {
      var text = String(message.text || '');
      var verb = /Entered/.test(text) ? ' entered the room' : /Left/.test(text) ? ' left the room' : ' ' + text;
      item.appendChild(el('span', 'msg-text', (message.sender || 'Someone') + verb));
      return item;
    }
    item.appendChild(el('span', 'msg-sender', message.sender));
    item.appendChild(el('span', 'msg-text', message.text));
    if (message.archived) item.title = 'From room history';
    return item;
  }

  function formatTime(iso) {
    var date = iso ? new Date(iso) : null;
    if (!date || isNaN(date.getTime())) return '';
    var sameDay = date.toDateString() === new Date().toDateString();
    return (sameDay ? '' : date.toLocaleDateString() + ' ') + date.toLocaleTimeString([], { hour: '2-digit', minute: '2-digit' });
  }

  // ---- Actions ----
  async function enterRoom(room) {
    var ask = room.requiresPassword && joinedIds().indexOf(room.id) < 0;
    var fields = { roomId: room.id };
    var note = '';
    for (;;) {
      if (ask) {
        var password = await RoomPassword.ask(room.name, note);
        if (password === null) return;
        fields.roomPassword = password;
      }
      try {
        await (ask ? post : postPatiently)('/api/v1/rooms/enter', fields);
        notice('');
        return;
      } catch (e) {
        if (e.status === 409 && ask) { note = e.message; continue; }
        notice(e.message);
        return;
      }
    }
  }

  async function sendMessage(event) {
    event.preventDefault();
    var box = $('send-text');
    var text = box.value;
    if (!text.trim() || !state || !state.room) return;
    if (!pendingSend || pendingSend.text !== text) pendingSend = { text: text, requestId: requestId() };
    var fields = { roomId: state.room.id, text: text, requestId: pendingSend.requestId };
    if (await attempt(function () { return postPatiently('/api/v1/messages', fields); })) {
      pendingSend = null;
      if (box.value === text) box.value = '';
    }
  }

  async function login(event) {
    event.preventDefault();
    var user = $('login-user').value.trim(), password = $('login-password').value;
    await attempt(async function () {
      if (state && state.phase === 'ERROR') await resetSession();
      await post('/api/v1/login', { user: user, password: password });
      $('login-password').value = '';
    });
  }

  // Ends this session and starts a fresh one (a failed session must sign out first).
  async function resetSession() {
    closeStream();
    await call('POST', '/api/v1/logout', {});
    await loadState();
    openStream();
  }

  function maybeDominoSignIn() {
    var roomId = query.get('roomId');
    if (!roomId || dominoTried || !state.dominoSignInEnabled || state.phase !== 'SIGNED_OUT') return;
    dominoTried = true;
    attempt(function () { return post('/api/v1/login/domino', { roomId: roomId }); });
  }

  function showInfo(title, body) {
    $('info-title').textContent = title;
    var box = $('info-body');
    box.textContent = '';
    body.forEach(function (node) { box.appendChild(node); });
    if (!$('info').open) $('info').showModal();
  }

  async function showRoster() {
    if (!state.room) return;
    await attempt(async function () {
      var data = (await call('GET', '/api/v1/rooms/participants?roomId=' + encodeURIComponent(state.room.id))).body;
      var list = el('ul', 'roster');
      (data.participants || []).forEach(function (name) { list.appendChild(el('li', '', name)); });
      showInfo(data.roomName + ': ' + data.count + ' present', [list]);
    });
  }

  async function showPreview() {
    if (!state.room) return;
    var name = state.room.name;
    await attempt(async function () {
      var data = (await call('GET', '/api/v1/rooms/preview?roomId=' + encodeURIComponent(state.room.id) + '&limit=10')).body;
      var list = el('ol', 'transcript preview');
      (data.messages || []).forEach(function (m) {
        var item = messageItem(m);
        if (m.truncated) item.appendChild(el('span', 'muted', ' (shortened)'));
        list.appendChild(item);
      });
      var parts = [];
      if (data.hasEarlier) parts.push(el('p', 'muted', 'Earlier messages are not shown.'));
      parts.push(list);
      parts.push(el('p', 'muted', 'Last ' + data.limit + ' messages · ' + data.unread + ' unread'));
      showInfo('Preview: ' + name, parts);
    });
  }

  function bind() {
    $('login-form').addEventListener('submit', login);
    $('send-form').addEventListener('submit', sendMessage);
    $('send-text').addEventListener('keydown', function (event) {
      if (event.key === 'Enter' && !event.shiftKey && !event.isComposing) { event.preventDefault(); $('send-form').requestSubmit(); }
    });
    $('availability').addEventListener('change', function (event) {
      var value = event.target.value;
      attempt(function () { return post('/api/v1/availability', { availability: value }); }).then(function () { event.target.blur(); render(); });
    });
    $('sign-out').addEventListener('click', function () {
      signingOut = true;
      attempt(async function () {
        closeStream();
        catalog = [];
        try { await call('POST', '/api/v1/logout', {}); } finally { await loadState(); openStream(); }
      }).finally(function () { signingOut = false; });
    });
    $('leave-button').addEventListener('click', function () { attempt(function () { return postPatiently('/api/v1/rooms/leave', {}); }); });
    $('roster-button').addEventListener('click', showRoster);
    $('preview-button').addEventListener('click', showPreview);
    $('info-close').addEventListener('click', function () { $('info').close(); });
  }

  function start() {
    if (location.pathname === '/domino-login') {
      $('domino').hidden = false;
      $('domino-failed').hidden = query.get('failed') !== '1';
      return;
    }
    bind();
    if (query.get('admin') === '1') notice('Sign in as an administrator to open administration.');
    loadState().then(openStream, function (e) { notice(e.message); startPolling(); });
  }

  start();
})();
