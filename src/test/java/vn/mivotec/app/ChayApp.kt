package vn.mivotec.app

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Lệnh chạy app (README): Robolectric thay cho máy Android, mở activity của intent khởi chạy
 * như launcher rồi in trang WebView đã tải và user agent. Tên không có "Test": lệnh test không chạy nó.
 */
@RunWith(RobolectricTestRunner::class)
class ChayApp {
    @Test
    fun chay() {
        val app = RuntimeEnvironment.getApplication()
        val y = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val lop = Class.forName(y.component!!.className) as Class<Activity>
        val a = Robolectric.buildActivity(lop, y).setup().get()
        val web = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        println("Trang đã tải: ${shadowOf(web).lastLoadedUrl}")
        println("User agent: ${web.settings.userAgentString}")
    }
}
