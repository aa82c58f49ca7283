package vn.mivotec.app

import android.content.Context
import android.content.SharedPreferences
import android.view.KeyEvent

/**
 * Bảng phím: mã phím Android → key của KeyboardEvent mà MainActivity gửi vào trang.
 * Phím người chơi gán ở màn Cài đặt phím được lưu trong SharedPreferences, đè lên mặc định.
 */
object KeyMap {

    private const val PREFS = "sanguo_phim"

    // Mặc định của bàn phím số. Không có # : MainActivity tự xử lý (bấm ngắn "#", giữ lâu mở menu)
    val MAC_DINH: Map<Int, String> = mapOf(
        KeyEvent.KEYCODE_DPAD_UP to "ArrowUp",
        KeyEvent.KEYCODE_DPAD_DOWN to "ArrowDown",
        KeyEvent.KEYCODE_DPAD_LEFT to "ArrowLeft",
        KeyEvent.KEYCODE_DPAD_RIGHT to "ArrowRight",
        KeyEvent.KEYCODE_DPAD_CENTER to "Enter",
        KeyEvent.KEYCODE_ENTER to "Enter",
    ) + (0..9).associate { KeyEvent.KEYCODE_0 + it to "$it" } + mapOf(
        KeyEvent.KEYCODE_STAR to "*",
        KeyEvent.KEYCODE_SOFT_LEFT to "SoftLeft",
        KeyEvent.KEYCODE_SOFT_RIGHT to "SoftRight",
    )

    /** Các phím game hiện ở màn Cài đặt phím. */
    val PHIM_GAME = MAC_DINH.values.distinct() + "#"

    /** daGan null: chỉ dùng mặc định. Đọc daGan mỗi lần tra nên phím vừa gán có hiệu lực ngay. */
    class Bang(private val daGan: SharedPreferences?) {
        operator fun get(code: Int): String? = daGan?.getString("$code", null) ?: MAC_DINH[code]

        fun tra(event: KeyEvent) = get(event.keyCode)

        /** Các mã phím thật đang gửi phím game [phim]. */
        fun maCua(phim: String) =
            (MAC_DINH.keys + daGan?.all?.keys.orEmpty().mapNotNull { it.toIntOrNull() }).filter { get(it) == phim }
    }

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** phimAo: phím ảo, không có bàn phím thật đã học phím → chỉ dùng mặc định. */
    fun load(c: Context, phimAo: Boolean) = Bang(if (phimAo) null else prefs(c))

    /** Người chơi đã gán phím # thật (KEYCODE_POUND). */
    fun dangMapPhimSo(c: Context) = prefs(c).contains("${KeyEvent.KEYCODE_POUND}")

    /** Lưu: phím thật [code] gửi phím game [phim]. */
    fun gan(c: Context, code: Int, phim: String) = prefs(c).edit().putString("$code", phim).apply()
}
