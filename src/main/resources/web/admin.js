/* Administration page: loads /api/v1/admin/overview, shows it as tables and reloads it every sampleSeconds. */
(function () {
  'use strict';
  var $ = function (id) { return document.getElementById(id); };
  var interval = 10;

  function el(tag, cls, text) {
    var node = document.createElement(tag);
    if (cls) node.className = cls;
    if (text !== undefined && text !== null) node.textContent = String(text);
    return node;
  }

  function isMap(value) { return value !== null && typeof value === 'object' && !Array.isArray(value); }

  // One readable cell text for a scalar, chosen by key name where that helps.
  function format(key, value) {
    if (value === null || value === undefined || value === '') return '—';
    if (typeof value === 'boolean') return value ? 'yes' : 'no';
    if (typeof value === 'number') {
      if (/bytes$/i.test(key) && Math.abs(value) >= 1024) return (value / 1048576).toFixed(1) + ' MiB';
      if (/At$/.test(key) && value > 1e11) return new Date(value).toLocaleString();
      return Number.isInteger(value) ? value.toLocaleString() : value.toFixed(2);
    }
    if (/At$/.test(key) && !isNaN(Date.parse(value))) return new Date(value).toLocaleString();
    return String(value);
  }

  // Any value as a DOM node: maps as key/value tables, lists of maps as grids.
  function show(key, value) {
    if (isMap(value)) return Object.keys(value).length ? keyValues(value) : el('span', 'muted', 'none');
    if (Array.isArray(value)) {
      if (!value.length) return el('span', 'muted', 'none');
      if (value.every(isMap)) return grid(value);
      return el('span', '', value.map(function (v) { return format(key, v); }).join(', '));
    }
    return el('span', '', format(key, value));
  }

  function keyValues(map) {
    var table = el('table', 'kv');
    Object.keys(map).forEach(function (key) {
      var row = el('tr');
      row.appendChild(el('th', '', key));
      var cell = el('td');
      cell.appendChild(show(key, map[key]));
      row.appendChild(cell);
      table.appendChild(row);
    });
    return table;
  }

  function grid(rows) {
    var columns = [];
    rows.forEach(function (row) {
      Object.keys(row).forEach(function (key) { if (columns.indexOf(key) < 0) columns.push(key); });
    });
    var table = el('table', 'grid');
    var head = el('tr');
    columns.forEach(function (key) { head.appendChild(el('th', '', key)); });
    table.appendChild(el('thead')).appendChild(head);
    var body = table.appendChild(el('tbody'));
    rows.forEach(function (row) {
      var line = el('tr');
      columns.forEach(function (key) {
        var cell = el('td');
        var value = row[key];
        // Lists of rooms inside a row read best as their names.
        if (Array.isArray(value) && value.every(isMap)) value = value.map(function (v) { return v.name || v.id; });
        cell.appendChild(show(key, value));
        line.appendChild(cell);
      });
      body.appendChild(line);
    });
    return table;
  }

  function scalars(map) {
    var out = {};
    Object.keys(map || {}).forEach(function (key) { if (!isMap(map[key]) && !Array.isArray(map[key])) out[key] = map[key]; });
    return out;
  }

  function panel(title) {
    var section = el('section', 'card panel');
    section.appendChild(el('h2', '', title));
    for (var i = 1; i < arguments.length; i++) if (arguments[i]) section.appendChild(arguments[i]);
    return section;
  }

  function sub(title, node) {
    var box = el('div');
    box.appendChild(el('h3', '', title));
    box.appendChild(node);
    return box;
  }

  function pressureTable(pressure) {
    var current = pressure.current || {}, peak = pressure.peak || {};
    var names = Object.keys(current);
    Object.keys(peak).forEach(function (name) { if (names.indexOf(name) < 0) names.push(name); });
    var table = el('table', 'grid');
    var head = el('tr');
    ['name', 'current', 'peak'].forEach(function (h) { head.appendChild(el('th', '', h)); });
    table.appendChild(el('thead')).appendChild(head);
    var body = table.appendChild(el('tbody'));
    names.forEach(function (name) {
      var row = el('tr');
      row.appendChild(el('td', '', name));
      row.appendChild(el('td', 'num', format(name, current[name])));
      row.appendChild(el('td', 'num', format(name, peak[name])));
      body.appendChild(row);
    });
    return table;
  }

  function render(data) {
    var panels = $('panels');
    var load = data.load || {};
    var latest = data.latest || {};
    var pressure = data.pressure || {};
    $('build').textContent = 'Build ' + format('build', data.build) + ' · mode ' + format('mode', data.mode);
    $('refreshed').textContent = 'Updated ' + new Date().toLocaleTimeString() + ' · sampled every ' + interval + ' s' +
      (data.lastCollectionError ? ' · collection problem: ' + data.lastCollectionError : '');
    panels.textContent = '';
    panels.appendChild(panel('Load', keyValues(scalars(load)),
      sub('Rooms', show('rooms', load.rooms || [])), sub('Users', show('users', load.users || [])))).classList.add('wide');
    panels.appendChild(panel('Pressure', el('p', 'muted', 'Current readings against peaks since start, observed ' + format('observedAt', pressure.observedAt) + '.'),
      pressureTable(pressure)));
    var signals = el('ul', 'signals');
    (latest.signals || []).forEach(function (text) { signals.appendChild(el('li', '', text)); });
    panels.appendChild(panel('Latest sample', el('p', 'muted', latest.observedAt ? 'Observed ' + new Date(latest.observedAt).toLocaleString() : 'No sample yet.'),
      sub('Signals', (latest.signals || []).length ? signals : el('p', 'muted', 'No signals.')),
      sub('Rates per second', show('rates', latest.rates || {}))));
    if (isMap(data.directoryAuthority) && Object.keys(data.directoryAuthority).length) {
      panels.appendChild(panel('Directory authority', keyValues(data.directoryAuthority)));
    }
    var completed = data.completedTests || {};
    panels.appendChild(panel('Completed tests', el('p', 'status-line', 'Status: ' + format('status', completed.status)),
      (completed.records || []).length ? grid(completed.records) : el('p', 'muted', 'No published records.'))).classList.add('wide');
    panels.appendChild(panel('Active test', keyValues(data.activeTest || {})));
    panels.appendChild(panel('Room settings', keyValues(data.roomSettings || {})));
  }

  async function load() {
    var retry = true;
    try {
      var response = await fetch('/api/v1/admin/overview', { credentials: 'same-origin', headers: { 'Accept': 'application/json' } });
      var body = await response.json().catch(function () { return null; });
      if (!response.ok) {
        retry = response.status !== 401 && response.status !== 403;
        throw new Error(body && body.error ? body.error + (body.requestId ? ' (request ' + body.requestId + ')' : '') : 'Status ' + response.status);
      }
      interval = Math.max(2, Number(body.sampleSeconds) || 10);
      render(body);
      $('notice').hidden = true;
    } catch (e) {
      $('notice').textContent = e.message || String(e);
      $('notice').hidden = false;
    }
    if (retry) setTimeout(load, interval * 1000);
  }

  load();
})();
