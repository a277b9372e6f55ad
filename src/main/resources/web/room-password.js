/* Room password prompt: RoomPassword.ask(roomName, note) opens a small dialog and resolves to the password, or null when cancelled. */
(function () {
  'use strict';
  var dialog = null, field, title, note, pending = null;

  function finish(value) {
    var resolve = pending;
    pending = null;
    field.value = '';
    if (dialog.open) dialog.close();
    if (resolve) resolve(value);
  }

  function build() {
    dialog = document.createElement('dialog');
    dialog.className = 'room-password';
    var form = document.createElement('form');
    title = document.createElement('h2');
    note = document.createElement('p');
    note.className = 'room-password-note';
    var label = document.createElement('label');
    label.textContent = 'Room password ';
    field = document.createElement('input');
    field.type = 'password';
    field.autocomplete = 'off';
    field.required = true;
    field.maxLength = 512;
    label.appendChild(field);
    var actions = document.createElement('div');
    actions.className = 'room-password-actions';
    var ok = document.createElement('button');
    ok.type = 'submit';
    ok.textContent = 'Enter room';
    var cancel = document.createElement('button');
    cancel.type = 'button';
    cancel.textContent = 'Cancel';
    actions.append(ok, cancel);
    form.append(title, note, label, actions);
    dialog.appendChild(form);
    document.body.appendChild(dialog);
    form.addEventListener('submit', function (event) {
      event.preventDefault();
      if (field.value) finish(field.value);
    });
    cancel.addEventListener('click', function () { finish(null); });
    dialog.addEventListener('cancel', function (event) { event.preventDefault(); finish(null); });
  }

  window.RoomPassword = {
    ask: function (roomName, message) {
      if (!dialog) build();
      if (pending) finish(null);
      title.textContent = roomName || 'Protected room';
      note.textContent = message || 'This room needs a password.';
      note.classList.toggle('room-password-error', !!message);
      return new Promise(function (resolve) {
        pending = resolve;
        dialog.showModal();
        field.focus();
      });
    }
  };
})();
