// Chạy shim.js trong window giả với SanguoNative ghi lại lời gọi: node --test src/test/js
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const vm = require("node:vm");
const shim = fs.readFileSync(`${__dirname}/../../main/assets/shim.js`, "utf8");

function chay(huong, orientation) {
  const goi = [], nghe = {};
  const w = {
    SanguoNative: {
      lockOrientation: (o) => goi.push(["lock", o]),
      baoLoi: (m) => goi.push(["loi", m]),
      setTyping: (v) => goi.push(["go", v]),
    },
    screen: { orientation },
    document: { addEventListener: (loai, f) => (nghe[loai] = nghe[loai] || []).push(f) },
  };
  w.window = w;
  // Hai lần, như onPageFinished sau mỗi lần tải
  for (let i = 0; i < 2; i++) vm.runInNewContext(shim.replace("__HUONG__", huong), w);
  return { goi, nghe, o: w.screen.orientation };
}

test("lock của trang sang app, trang thấy hướng đã chọn", async () => {
  const { goi, o } = chay("landscape", { type: "portrait-primary", lock() { throw new Error("gốc"); } });
  await o.lock("landscape-primary");
  assert.deepStrictEqual(goi, [["lock", "landscape-primary"]]);
  assert.strictEqual(o.type, "landscape-primary");
});

test("không móc được lock thì báo lỗi", () => {
  const { goi } = chay("", Object.freeze({ type: "portrait-primary", lock() {} }));
  assert.deepStrictEqual(goi, [["loi", "khong_cam_duoc_lock"]]);
});

test("focus vào ô nhập báo đang gõ, rời ô thì thôi; chỉ móc một lần", () => {
  const { goi, nghe } = chay("", { lock() {} });
  assert.strictEqual(nghe.focusin.length, 1);
  nghe.focusin[0]({ target: { tagName: "DIV" } });
  nghe.focusin[0]({ target: { tagName: "INPUT" } });
  nghe.focusout[0]({ target: { tagName: "INPUT" } });
  nghe.focusin[0]({ target: { tagName: "DIV", isContentEditable: true } });
  assert.deepStrictEqual(goi, [["go", true], ["go", false], ["go", true]]);
});
