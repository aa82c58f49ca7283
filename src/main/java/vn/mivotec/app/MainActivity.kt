package vn.mivotec.app

import android.content.ActivityNotFoundException
import android.content.SharedPreferences
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.http.SslError
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * Vỏ WebView cho game Minh Châu Tam Quốc.
 *   - Phím: phím thật được map rồi phát keydown/keyup vào trang qua evaluateJavascript.
 *   - Hướng: shim.js, đăng ký ở namShim (hoặc bơm muộn ở onPageFinished).
 */
class MainActivity : AppCompatActivity() {

    // ---------------- hằng số / cấu hình ----------------

    companion object {
        const val NHA = "game.example"
        const val URL_CHON_BAN = "https://game.example/play"

        const val URL_GOC = "https://game.example/play-ver-2/"
        private const val PREFS = "sanguo_app"
        private const val K_URL = "url"
        private const val K_ORI = "ori"
        private const val GIU_MENU_MS = 1200L
    }

    private val prefs: SharedPreferences by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }

    // ---------------- trạng thái ----------------

    private lateinit var web: WebView
    private lateinit var map: KeyMap.Bang

    // Phím đang được giữ — phải nhả khi mất focus
    private val dangGiu = HashSet<Int>()

    // mở-giữ phím menu
    private var mocGiuThang = 0L
    private var daMoMenu = false

    // trang đang cho gõ ô nhập: để phím chạy thật
    @Volatile private var dangGo = false

    // ================= VÒNG ĐỜI =================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hướng set TRƯỚC setContentView
        apDungHuong()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val phimAo = intent?.getBooleanExtra("phim_ao", false) ?: false
        map = KeyMap.load(this, phimAo)

        web = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.apply {
                javaScriptEnabled = true          // game là JS, bắt buộc
                domStorageEnabled = true          // lưu phiên đăng nhập, cài đặt trong trang
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                cacheMode = WebSettings.LOAD_DEFAULT
                useWideViewPort = false
                loadWithOverviewMode = false
                allowFileAccess = false
                allowContentAccess = false
                // Keeps the default agent string and appends an app token.
                userAgentString = "$userAgentString SanguoApp/1.0"
            }
            webViewClient = KhachWeb()
            webChromeClient = WebChromeClient()
            addJavascriptInterface(Cau(), "SanguoNative")
        }

        val goc = FrameLayout(this)
        goc.addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        goc.addView(nutMenu())
        setContentView(goc)

        // Registering before loadUrl lets the shim run at the start of the first document too.
        namShim()

        // WebView quá cũ: hiện hộp thoại, không tải trang
        if (!duDieuKien()) return

        web.loadUrl(prefs.getString(K_URL, URL_GOC)!!)
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the saved orientation each time the activity comes back to the front.
        apDungHuong()
    }

    override fun onPause() {
        super.onPause()
        nhaHetPhim()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus (dialogs, notification shade) would otherwise leave keys stuck down in the
        // game.
        if (hasFocus) anThanhHeThong() else nhaHetPhim()
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity finishes tearing down.
        web.destroy()
        super.onDestroy()
    }

    // ================= HƯỚNG MÀN HÌNH =================

    private fun huongHienTai(): String = prefs.getString(K_ORI, "landscape_sensor")!!

    private fun apDungHuong() {
        requestedOrientation = when (huongHienTai()) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "user" -> ActivityInfo.SCREEN_ORIENTATION_USER
            "landscape_sensor" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Lưu hướng mới, áp dụng và tải lại trang. Trừ khi bỏ xác nhận hoặc chọn "user",
     * hỏi người dùng trước vì tải lại buộc đăng nhập lại.
     */
    private fun doiHuong(moi: String, xacNhan: Boolean = true) {
        // Choosing the current orientation does nothing, which avoids a needless reload.
        if (huongHienTai() == moi) return
        val ap = {
            prefs.edit().putString(K_ORI, moi).apply()
            apDungHuong()
            web.reload()
        }
        // "user" skips the confirmation; every other change asks first because the reload forces a
        // new login.
        if (!xacNhan || moi == "user") {
            ap()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Đổi hướng màn hình")
            .setMessage(
                "Đổi hướng sẽ tải lại game và bằng hữu phải đăng nhập lại.\n\n" +
                "(Đây là cách game xử lý việc đổi khung hình, không phải lỗi của app.)"
            )
            .setPositiveButton("Đổi") { _, _ -> ap() }
            .setNegativeButton("Thôi", null)
            .show()
    }

    // ================= ĐƯỜNG PHÍM =================

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Phím # : bấm ngắn gửi "#", giữ lâu mở menu
        if (xuLyPhimMenu(event)) return true
        // Đang gõ ô nhập: để phím chạy thật xuống trang
        if (dangGo) return super.dispatchKeyEvent(event)

        // Keys with no mapping keep their normal Android behaviour.
        val khoa = map.tra(event) ?: return super.dispatchKeyEvent(event)
        // Sự kiện bị huỷ: chỉ nhả phím nếu đang giữ
        if ((event.flags and KeyEvent.FLAG_CANCELED) != 0) {
            if (dangGiu.remove(event.keyCode)) js(khoa, false)
            return true
        }
        when (event.action) {
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) {
                // The set makes each physical hold send exactly one keydown. Keyup is sent only
                // for keys whose keydown went out, so the page never sees an unmatched keyup.
                if (dangGiu.add(event.keyCode)) js(khoa, true)
            }
            KeyEvent.ACTION_UP -> if (dangGiu.remove(event.keyCode)) js(khoa, false)
        }
        return true
    }

    private fun xuLyPhimMenu(e: KeyEvent): Boolean {
        // While typing, # reaches the text field instead of the menu logic.
        if (e.keyCode != KeyEvent.KEYCODE_POUND || dangGo) return false
        // Phím # đã được gán trong bảng phím: để đường phím thường xử lý
        if (KeyMap.dangMapPhimSo(this)) {
            return false
        }
        return when (e.action) {
            KeyEvent.ACTION_DOWN -> {
                if (e.repeatCount == 0) {            // bắt đầu giữ: ghi mốc thời gian
                    mocGiuThang = e.eventTime
                    daMoMenu = false
                }
                // This check runs on every auto-repeat ACTION_DOWN, so the menu opens on the first
                // repeat at least 1200 ms after the press. A key that never auto-repeats never
                // opens it.
                if (!daMoMenu && e.eventTime - mocGiuThang >= GIU_MENU_MS) {
                    daMoMenu = true                  // mở duy nhất một lần mỗi lần giữ
                    moMenu()
                }
                true
            }
            KeyEvent.ACTION_UP -> {
                if (!daMoMenu) {                     // thả ngắn: gửi "#" vào trang
                    // A short press is sent as keydown and keyup back to back, after release.
                    js("#", true)
                    js("#", false)
                }
                true
            }
            else -> false
        }
    }

    private fun js(key: String, down: Boolean) {
        val ev = if (down) "keydown" else "keyup"
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added for a quote would itself be doubled. For example, a key of ' becomes \' inside the
        // single-quoted JS literal.
        val k = key.replace("\\", "\\\\").replace("'", "\\'")
        val mau = "document.dispatchEvent(new KeyboardEvent('$ev',{key:'$k',bubbles:true}));"
        web.evaluateJavascript(mau, null)
    }

    private fun nhaHetPhim() {
        if (dangGiu.isEmpty()) return
        // Keyups go out from a snapshot before clearing. A code no longer in the map gets no
        // keyup.
        for (code in dangGiu.toList()) {
            map[code]?.let { js(it, false) }
        }
        dangGiu.clear()
    }

    // ================= MENU =================

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun nutMenu(): View = TextView(this).apply {
        text = "☰"
        setTextColor(Color.WHITE); textSize = 15f
        alpha = 0.35f
        gravity = Gravity.CENTER
        setPadding(dp(10), dp(6), dp(10), dp(6))
        setOnClickListener { moMenu() }
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.START).apply {
            setMargins(dp(2), dp(2), 0, 0)
        }
    }

    private fun moMenu() {
        // Mở menu: nhả phím kẻo dính phím đang giữ
        nhaHetPhim()
        val huong = huongHienTai()

        // Danh sách duy nhất: hiện trong dialog và điều khiển hành động
        val ds = ArrayList<Pair<String, () -> Unit>>()
        fun them(nhan: String, lam: () -> Unit) { ds.add(nhan to lam) }

        them("Cài đặt phím") { startActivity(Intent(this, KeyLearnActivity::class.java)) }
        them("Tải lại trang") { web.reload() }
        them("Về bản 2") { moTrang(URL_GOC) }
        them("Đổi phiên bản…") { moTrang(URL_CHON_BAN) }
        // Mỗi hướng apDungHuong biết, đánh dấu hướng đang dùng
        for ((ma, nhan) in listOf("landscape_sensor" to "Ngang (tự xoay)", "landscape" to "Ngang cố định",
                "portrait" to "Dọc", "user" to "Theo máy"))
            them("Hướng: $nhan" + tick(ma == huong)) { doiHuong(ma) }
        them("Thoát") { finish() }

        AlertDialog.Builder(this)
            .setTitle("Minh Châu Tam Quốc")
            .setItems(ds.map { it.first }.toTypedArray()) { _, i -> ds[i].second() }
            .show()
    }

    private fun tick(b: Boolean) = if (b) "  ✓" else ""

    private fun moTrang(u: String) {
        // Saved before loading so the next launch opens the same page.
        prefs.edit().putString(K_URL, u).apply(); web.loadUrl(u)
    }

    // ================= VIỆN TRỢ =================

    private inner class KhachWeb : WebViewClient() {

        override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
            if (!r.isForMainFrame) return false     // chỉ lọc ở main frame, iframe không đụng tới
            val u = r.url
            if (u.scheme == "https" && u.host == NHA) {
                // Nhớ trang game người dùng đã chọn: /play-ver-* hoặc /play
                val duongDan = u.path
                // Only /play and /play-ver-* paths become the resume URL. Other pages on the same
                // host load but are not remembered.
                if ((duongDan != null && duongDan.startsWith("/play-ver-")) || duongDan == "/play")
                    prefs.edit().putString(K_URL, u.toString()).apply()
                return false
            }
            // Host khác: mở bằng ứng dụng ngoài
            return try { startActivity(Intent(Intent.ACTION_VIEW, u)); true }
            catch (e: ActivityNotFoundException) { true }
        }

        /**
         * cancel() makes the load fail instead of continuing with an invalid certificate.
         */
        override fun onReceivedSslError(v: WebView, h: SslErrorHandler, e: SslError) {
            // Không bỏ qua lỗi SSL
            h.cancel()
        }

        override fun onPageFinished(v: WebView, url: String) {
            // Không có DOCUMENT_START_SCRIPT → bơm shim khi xong trang
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                // In this fallback the shim runs only after the page's own scripts, on every
                // finished load.
                v.evaluateJavascript(docShim(), null)
            }
        }

        /**
         * Returning true keeps the app process alive. The crashed WebView can't be reused, so it
         * is detached and destroyed, and recreate() builds a fresh one that reloads the saved URL.
         */
        override fun onRenderProcessGone(v: WebView, d: RenderProcessGoneDetail?): Boolean {
            // Render process chết: nhả phím, gỡ WebView chết, dựng lại activity
            nhaHetPhim()
            (v.parent as? ViewGroup)?.removeView(v)
            v.destroy()
            Toast.makeText(this@MainActivity,
                "Trang bị dừng do thiếu bộ nhớ — đang mở lại", Toast.LENGTH_LONG).show()
            recreate()
            return true
        }
    }

    /** Cầu JS↔Kotlin, thấy ở window.SanguoNative */
    private inner class Cau {

        @JavascriptInterface
        fun lockOrientation(o: String) {
            // JavascriptInterface calls arrive off the main thread. Preferences and
            // requestedOrientation are therefore touched on the UI thread.
            runOnUiThread {
                // Chuẩn hoá tên hướng; chỉ các hướng ngang được lưu và áp dụng
                val huong = when (o) {
                    "portrait", "landscape", "landscape_sensor", "user" -> o
                    else -> when {
                        o.startsWith("landscape") -> "landscape"
                        o.startsWith("portrait") -> "portrait"
                        else -> return@runOnUiThread
                    }
                }
                // Only the two landscape values are saved and applied. Page requests for portrait
                // or "user" are dropped.
                if (huong != "landscape" && huong != "landscape_sensor") return@runOnUiThread
                prefs.edit().putString(K_ORI, huong).apply()
                apDungHuong()
            }
        }

        @JavascriptInterface
        fun setTyping(v: Boolean) { dangGo = v }

        @JavascriptInterface
        fun baoLoi(ma: String) {
            runOnUiThread {
                if (ma == "khong_cam_duoc_lock") {
                    // Trang không khoá được hướng: báo để người dùng dùng nút menu
                    Toast.makeText(this@MainActivity,
                        "Không cắm được nút xoay của game — dùng menu ☰", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ================= MÀN HÌNH =================

    /** shim.js với __HUONG__ thay bằng hướng hiện tại. */
    private fun docShim(): String {
        // "user" leaves __HUONG__ empty in the shim.
        val huong = when (huongHienTai()) {
            "landscape", "landscape_sensor" -> "landscape"
            "user" -> ""
            else -> "portrait"
        }
        val shim = assets.open("shim.js")
            .bufferedReader().use { it.readText() }
        return shim.replace("__HUONG__", huong)
    }

    private fun namShim() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        // Lỗi ở đây bị bỏ qua
        runCatching { WebViewCompat.addDocumentStartJavaScript(web, docShim(), setOf("https://$NHA")) }
    }

    /**
     * Kiểm bản WebView: dưới 67 thì hiện hộp thoại buộc đóng app.
     * Không đọc được phiên bản thì coi như đạt.
     */
    private fun duDieuKien(): Boolean {
        // Takes the part of versionName before the first dot, e.g. "120.0.6099.230" gives 120. A
        // missing package or a non-numeric prefix counts as passing.
        val major = runCatching { WebViewCompat.getCurrentWebViewPackage(this) }
            .getOrNull()?.versionName?.substringBefore('.')?.toIntOrNull() ?: return true
        if (major >= 67) return true
        AlertDialog.Builder(this)
            .setTitle("Cần cập nhật WebView")
            .setMessage(
                "Máy đang dùng Android System WebView bản $major, game cần bản 67 trở lên.\n\n" +
                "Bằng hữu vui lòng cập nhật 'Android System WebView' rồi mở lại app."
            )
            .setCancelable(false)
            .setPositiveButton("Đóng") { _, _ -> finish() }
            .show()
        // False makes onCreate return before loadUrl. The dialog can't be dismissed, so the only
        // way out is finish().
        return false
    }

    /** Ẩn thanh trạng thái và thanh điều hướng (immersive sticky). */
    @Suppress("DEPRECATION")
    private fun anThanhHeThong() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

}
