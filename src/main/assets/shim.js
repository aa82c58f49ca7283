// shim.js: MainActivity chạy trong trang game (đầu tài liệu, hoặc sau mỗi lần tải xong).
// Nói chuyện với app qua window.SanguoNative; chuỗi huong dưới đây do app thay bằng hướng hiện tại.
(function () {
  "use strict";
  var N = window.SanguoNative;
  // Chạy lần nữa trong cùng trang: không móc hai lần
  if (!N || window.__sanguoShim) return;
  window.__sanguoShim = true;
  var huong = "__HUONG__";

  // Nút xoay của game: screen.orientation.lock(o) chuyển sang app
  var o = window.screen && window.screen.orientation;
  var lock = function (h) { N.lockOrientation(String(h)); return Promise.resolve(); };
  try { o.lock = lock; } catch (e) {}
  if (!o || o.lock !== lock) N.baoLoi("khong_cam_duoc_lock");
  // Trang thấy hướng app đã chọn; rỗng ("user") thì giữ của trang
  if (huong && o) {
    try {
      Object.defineProperty(o, "type", { configurable: true, get: function () { return huong + "-primary"; } });
    } catch (e) {}
  }

  // Gõ ô nhập: app để phím chạy thật xuống ô
  function oNhap(e) {
    var t = e.target;
    return !!t && (t.tagName === "INPUT" || t.tagName === "TEXTAREA" || t.isContentEditable === true);
  }
  document.addEventListener("focusin", function (e) { if (oNhap(e)) N.setTyping(true); }, true);
  document.addEventListener("focusout", function (e) { if (oNhap(e)) N.setTyping(false); }, true);
})();
