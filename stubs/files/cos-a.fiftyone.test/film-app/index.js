// The origin's copy (stubs/, a stand-in file).
(function () {
  var counts = [0, 0, 0, 0], paused = false, app = document.getElementById("app");
  window.__wv12 = {
    pause: function () { paused = true; },
    wake: function () { paused = false; },
    take: function () { var taken = counts; counts = [0, 0, 0, 0]; return taken; }
  };
  (function frame() { if (!paused) counts[0]++; requestAnimationFrame(frame); })();
  app.textContent = "51 短剧";
  fetch("/film-app/current.json?t=" + Date.now()).then(function (r) { return r.json(); })
    .then(function (pointer) { app.setAttribute("data-release", pointer.sha256); }).catch(function () {});
})();
