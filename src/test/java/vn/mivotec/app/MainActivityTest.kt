/*
 * Robolectric tests that drive MainActivity end to end: its WebView and JavaScript bridge, how
 * keys turn into KeyboardEvent JavaScript, the ☰ menu, the WebViewClient callbacks and the
 * orientation setting, and finally the path from KeyLearnActivity through KeyMap to MainActivity.
 * Each test builds the activity with mo(), then reads results from Robolectric shadows: the last
 * loaded URL, the last evaluated JavaScript, the latest dialog and the next started activity. The
 * helper js() compares the script recorded before and after an action, so key tests can tell "sent
 * nothing" apart from "sent this event". Saved state is read back from the "sanguo_app"
 * preferences and from KeyMap.
 */
package vn.mivotec.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Mỗi việc của MainActivity, qua activity do Robolectric dựng. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * MainActivity's own preferences; the tests read the keys "url" and "ori" from here.
     */
    private val prefs get() = app.getSharedPreferences("sanguo_app", 0)

    /**
     * setup() runs the activity through create, start and resume; the default intent has no
     * extras, and phimAoBoQuaPhimDaGan adds "phim_ao".
     */
    private fun mo(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Child 0 of this root is the WebView and child 1 is the ☰ button that chon and
     * nhaPhimKhiMatFocus click.
     */
    private val MainActivity.goc get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val MainActivity.web get() = goc.getChildAt(0) as WebView
    private val MainActivity.cau get() = shadowOf(web).getJavascriptInterface("SanguoNative")
    /**
     * Reflection takes the first public method with that name and calls it with one argument.
     */
    private fun MainActivity.goiCau(ten: String, v: Any) =
        cau.javaClass.methods.first { it.name == ten }.invoke(cau, v)

    /** JS gửi vào trang khi chạy [lam]; null nếu không gửi gì. */
    private fun MainActivity.js(lam: () -> Unit): String? {
        // A "-" marker is evaluated first, so if lam sends no script the last one is still "-" and
        // the result is null; a repeat keydown, for example, returns null.
        web.evaluateJavascript("-", null)
        lam()
        return shadowOf(web).lastEvaluatedJavascript.takeIf { it != "-" }
    }

    /**
     * The KeyEvent has downTime 0, eventTime t and repeat count lap; only the long-press tests for
     * # set t and lap.
     */
    private fun MainActivity.bam(action: Int, code: Int, lap: Int = 0, t: Long = 0L) =
        js { dispatchKeyEvent(KeyEvent(0, t, action, code, lap)) }

    /**
     * Tests compare whole strings, so this must match MainActivity's output character for
     * character.
     */
    private fun phat(loai: String, key: String) =
        "document.dispatchEvent(new KeyboardEvent('$loai',{key:'$key',bubbles:true}));"

    /** Mở menu ☰ và chọn mục bắt đầu bằng [nhan]; trả về hộp menu. */
    private fun MainActivity.chon(nhan: String): AlertDialog {
        // The row is matched by prefix, and the looper is idled so that work posted by the click
        // runs before the assertions.
        goc.getChildAt(1).performClick()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        val ds = menu.listView
        ds.performItemClick(null, (0 until ds.count).first { ds.adapter.getItem(it).toString().startsWith(nhan) }, 0)
        shadowOf(Looper.getMainLooper()).idle()
        return menu
    }

    /**
     * Only the URL and the main-frame flag vary; the rest are fixed values.
     */
    private fun yeuCau(url: String, chinh: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = chinh
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun khoiDongTaiTrangVaCauNoi() {
        // The first launch loads URL_GOC; after a "url" is saved, the next launch loads that URL
        // instead.
        val a = mo().get()
        assertEquals(MainActivity.URL_GOC, shadowOf(a.web).lastLoadedUrl)
        assertTrue(a.web.settings.javaScriptEnabled)
        assertTrue(a.web.settings.userAgentString.endsWith(" SanguoApp/1.0"))
        assertNotNull(a.cau)
        prefs.edit().putString("url", "https://game.example/play-ver-3/").commit()
        assertEquals("https://game.example/play-ver-3/", shadowOf(mo().get().web).lastLoadedUrl)
    }

    @Test
    fun phimDaMap() {
        val a = mo().get()
        val up = KeyEvent.KEYCODE_DPAD_UP
        assertEquals(phat("keydown", "ArrowUp"), a.bam(KeyEvent.ACTION_DOWN, up))
        // Only the first press sends keydown; a repeat (lap 1) sends nothing, and a second keyup
        // with no key held also sends nothing.
        assertNull(a.bam(KeyEvent.ACTION_DOWN, up, lap = 1))
        assertEquals(phat("keyup", "ArrowUp"), a.bam(KeyEvent.ACTION_UP, up))
        assertNull(a.bam(KeyEvent.ACTION_UP, up))
        // Sự kiện bị huỷ chỉ nhả phím đang giữ
        a.bam(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)
        // A cancelled up releases the held 5 once; sending it again gives null because nothing is
        // held.
        val huy = KeyEvent.changeFlags(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5), KeyEvent.FLAG_CANCELED)
        assertEquals(phat("keyup", "5"), a.js { a.dispatchKeyEvent(huy) })
        assertNull(a.js { a.dispatchKeyEvent(huy) })
        // Phím không map đi tiếp vào Android
        assertNull(a.bam(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        // Trang đang gõ: phím về ô nhập, không phát vào trang, cả #
        a.goiCau("setTyping", true)
        // Once setTyping(true) is called, neither a mapped key nor the # release sends any script.
        assertNull(a.bam(KeyEvent.ACTION_DOWN, up))
        assertNull(a.bam(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POUND))
    }

    @Test
    fun phimThangBamNganVaGiuLau() {
        val a = mo().get()
        val so = KeyEvent.KEYCODE_POUND
        // A short press of # sends nothing on down and a "#" keyup on release.
        assertNull(a.bam(KeyEvent.ACTION_DOWN, so))
        assertEquals(phat("keyup", "#"), a.bam(KeyEvent.ACTION_UP, so))
        a.bam(KeyEvent.ACTION_DOWN, so, t = 100)
        // The repeat at lap 1, t 1200 opens no menu; the repeat at lap 2, t 1300 opens it; lap 3
        // opens no second one; and the release afterwards sends no keyup.
        a.bam(KeyEvent.ACTION_DOWN, so, lap = 1, t = 1200)
        assertNull(ShadowDialog.getLatestDialog())
        a.bam(KeyEvent.ACTION_DOWN, so, lap = 2, t = 1300)
        val menu = ShadowDialog.getLatestDialog()
        assertNotNull(menu)
        a.bam(KeyEvent.ACTION_DOWN, so, lap = 3, t = 1400)
        assertSame(menu, ShadowDialog.getLatestDialog())
        assertNull(a.bam(KeyEvent.ACTION_UP, so, t = 1500))
    }

    @Test
    fun nhaPhimKhiMatFocus() {
        val c = mo()
        val a = c.get()
        val giu = { a.bam(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT) }
        val nha = phat("keyup", "ArrowLeft")
        // The held ArrowLeft is released by each of pause, loss of window focus and a tap on ☰.
        giu()
        assertEquals(nha, a.js { c.pause() })
        c.resume()
        giu()
        assertEquals(nha, a.js { a.onWindowFocusChanged(false) })
        giu()
        assertEquals(nha, a.js { a.goc.getChildAt(1).performClick() })
    }

    @Test
    fun menu() {
        val a = mo().get()
        // Each menu entry is checked for its effect: starting KeyLearnActivity, reload, loading
        // URL_CHON_BAN and saving it, resetting the saved URL to URL_GOC, and finishing.
        a.chon("Cài đặt phím")
        assertEquals(KeyLearnActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.chon("Tải lại trang")
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        a.chon("Đổi phiên bản")
        assertEquals(MainActivity.URL_CHON_BAN, shadowOf(a.web).lastLoadedUrl)
        assertEquals(MainActivity.URL_CHON_BAN, prefs.getString("url", null))
        a.chon("Về bản 2")
        assertEquals(MainActivity.URL_GOC, prefs.getString("url", null))
        a.chon("Thoát")
        assertTrue(a.isFinishing)
    }

    @Test
    fun menuDoiHuong() {
        val a = mo().get()
        // Hướng đang dùng: không hỏi, không tải lại
        assertSame(a.chon("Hướng: Ngang (tự xoay)  ✓"), ShadowDialog.getLatestDialog())
        assertEquals(0, shadowOf(a.web).reloadInvocations)
        a.chon("Hướng: Dọc")
        // "Dọc" only asks for confirmation: "ori" keeps its value until the positive button is
        // pressed, which then sets portrait and reloads once.
        assertEquals("landscape_sensor", prefs.getString("ori", "landscape_sensor"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("portrait", prefs.getString("ori", null))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        // "user" không hỏi
        a.chon("Hướng: Theo máy")
        assertEquals("user", prefs.getString("ori", null))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, a.requestedOrientation)
        assertEquals(2, shadowOf(a.web).reloadInvocations)
    }

    @Test
    fun dieuHuong() {
        val a = mo().get()
        val khach = shadowOf(a.web).webViewClient
        // Same-host main-frame loads stay in the WebView; "/play" and "/play-ver-3/" are saved as
        // "url", while "/tin-tuc" leaves the saved value unchanged.
        assertFalse(khach.shouldOverrideUrlLoading(a.web, yeuCau("https://game.example/play")))
        assertEquals("https://game.example/play", prefs.getString("url", null))
        assertFalse(khach.shouldOverrideUrlLoading(a.web, yeuCau("https://game.example/play-ver-3/")))
        assertFalse(khach.shouldOverrideUrlLoading(a.web, yeuCau("https://game.example/tin-tuc")))
        assertEquals("https://game.example/play-ver-3/", prefs.getString("url", null))
        // Khung con không đụng tới
        assertFalse(khach.shouldOverrideUrlLoading(a.web, yeuCau("https://khac.example/", chinh = false)))
        assertNull(shadowOf(a).nextStartedActivity)
        // Host khác: mở app ngoài; không có app nào cũng không sập
        assertTrue(khach.shouldOverrideUrlLoading(a.web, yeuCau("https://khac.example/")))
        assertEquals(Uri.parse("https://khac.example/"), shadowOf(a).nextStartedActivity.data)
        shadowOf(app).checkActivities(true)
        assertTrue(khach.shouldOverrideUrlLoading(a.web, yeuCau("https://khac.example/")))
    }

    @Test
    fun loiSslHuyTai() {
        val a = mo().get()
        var huy = false
        val h = object : SslErrorHandler() { override fun cancel() { huy = true } }
        // An SSL error must end in cancel() on the handler.
        shadowOf(a.web).webViewClient.onReceivedSslError(a.web, h,
            SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, MainActivity.URL_GOC))
        assertTrue(huy)
    }

    @Test
    fun cauNoiKhoaHuongVaBaoLoi() {
        val a = mo().get()
        // "portrait-primary", "user" and the unknown "xoay" are ignored; only "landscape-primary"
        // is saved, as "landscape", and then locks the screen.
        for (o in listOf("portrait-primary", "user", "xoay")) a.goiCau("lockOrientation", o)
        assertNull(prefs.getString("ori", null))
        a.goiCau("lockOrientation", "landscape-primary")
        assertEquals("landscape", prefs.getString("ori", null))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        a.goiCau("baoLoi", "khong_cam_duoc_lock")
        assertEquals("Không cắm được nút xoay của game — dùng menu ☰", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shimSauKhiTaiXong() {
        val a = mo().get()
        // After the page finishes loading, the injected script has __HUONG__ replaced by the
        // current orientation, which is "landscape" by default.
        a.web.webViewClient.onPageFinished(a.web, MainActivity.URL_GOC)
        val js = shadowOf(a.web).lastEvaluatedJavascript
        assertTrue(js.contains("var huong = \"landscape\";"))
        assertFalse(js.contains("__HUONG__"))
    }

    @Test
    fun rendererChetThiDungLai() {
        val c = mo()
        val a = c.get()
        val web = a.web
        a.bam(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        // Losing the renderer releases the held ArrowDown, detaches and destroys the WebView, and
        // after idling the controller holds a new activity instance.
        assertTrue(web.webViewClient.onRenderProcessGone(web, null))
        assertEquals(phat("keyup", "ArrowDown"), shadowOf(web).lastEvaluatedJavascript)
        assertNull(web.parent)
        assertTrue(shadowOf(web).wasDestroyCalled())
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(a, c.get())
    }

    @Test
    fun webViewCuKhongTaiTrang() {
        // With the reported WebView package at this version, no URL is loaded and the dialog shown
        // cannot be cancelled.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "66.0.3359.158" })
        val a = mo().get()
        assertNull(shadowOf(a.web).lastLoadedUrl)
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
    }

    // ---------- phím người chơi gán: KeyLearnActivity → KeyMap → MainActivity ----------

    /** Chọn phím game [phim] rồi bấm phím thật [code]; trả về danh sách của màn. */
    private fun KeyLearnActivity.hoc(phim: String, code: Int): ListView {
        // The list is child 1, after the prompt TextView; its rows follow PHIM_GAME order. The key
        // is sent down then up because KeyLearnActivity assigns on ACTION_UP.
        val ds = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as ListView
        ds.performItemClick(null, KeyMap.PHIM_GAME.indexOf(phim), 0)
        for (act in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) dispatchKeyEvent(KeyEvent(act, code))
        return ds
    }

    private fun manHoc() = Robolectric.buildActivity(KeyLearnActivity::class.java).setup().get()

    @Test
    fun phimHocDuocChayNgayTrongGame() {
        val a = mo().get()
        val h = manHoc()
        // Row 0 is ArrowUp, and maCua lists default codes before learned ones, so W comes last,
        // after ", ".
        val dong = h.hoc("ArrowUp", KeyEvent.KEYCODE_W).adapter.getItem(0).toString()
        assertTrue(dong.endsWith(", " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_W).removePrefix("KEYCODE_")))
        // Back khi đang chờ: thoát màn, không bị học
        h.hoc("ArrowDown", KeyEvent.KEYCODE_BACK)
        // Back while waiting closes the screen, stores no mapping, and the MainActivity already
        // open uses W right away because Bang reads the preferences on every lookup.
        assertTrue(h.isFinishing)
        assertNull(KeyMap.load(app, false)[KeyEvent.KEYCODE_BACK])
        assertEquals(phat("keydown", "ArrowUp"), a.bam(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W))
    }

    @Test
    fun ganPhimThangDiDuongPhimThuong() {
        manHoc().hoc("#", KeyEvent.KEYCODE_POUND)
        val a = mo().get()
        val so = KeyEvent.KEYCODE_POUND
        // A learned # behaves like an ordinary key: keydown at once, no menu even at lap 5, and a
        // keyup on release.
        assertEquals(phat("keydown", "#"), a.bam(KeyEvent.ACTION_DOWN, so))
        a.bam(KeyEvent.ACTION_DOWN, so, lap = 5, t = 2000)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(phat("keyup", "#"), a.bam(KeyEvent.ACTION_UP, so, t = 2100))
    }

    @Test
    fun phimAoBoQuaPhimDaGan() {
        // DPAD_DOWN is learned as ArrowUp, but with "phim_ao" only the defaults apply, so it still
        // sends ArrowDown.
        manHoc().hoc("ArrowUp", KeyEvent.KEYCODE_DPAD_DOWN)
        val a = mo(Intent(app, MainActivity::class.java).putExtra("phim_ao", true)).get()
        assertEquals(phat("keydown", "ArrowDown"), a.bam(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
    }
}
