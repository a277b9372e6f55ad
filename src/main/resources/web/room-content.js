/* Room content panel: RoomContent.update(url) shows a same-origin room content page in an iframe, or hides the panel when url is empty. */
(function () {
  'use strict';
  var current = '';

  function sameOrigin(url) {
    try { return new URL(url, location.href).origin === location.origin; } catch (e) { return false; }
  }

  window.RoomContent = {
    update: function (url) {
      var box = document.getElementById('room-content');
      if (!box) return;
      url = typeof url === 'string' && sameOrigin(url) ? url : '';
      if (url === current) return;
      current = url;
      box.textContent = '';
      box.hidden = !url;
      if (!url) return;
      var frame = document.createElement('iframe');
      frame.className = 'room-content-frame';
      frame.title = 'Room content';
      frame.referrerPolicy = 'same-origin';
      frame.src = url;
      box.appendChild(frame);
    }
  };
})();
