package vn.mivotec.app

import android.os.Bundle
import android.view.KeyEvent
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Màn Cài đặt phím: mỗi phím game cùng các phím thật đang gán.
 * Chọn một phím game rồi bấm phím thật để gán; Back thoát màn và không bị học.
 */
class KeyLearnActivity : AppCompatActivity() {

    // Phím game đang chờ bấm phím thật; null khi không chờ
    private var dangCho: String? = null
    private lateinit var nhac: TextView
    private lateinit var ds: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.cai_dat_phim)
        nhac = TextView(this).apply { setText(R.string.cai_dat_phim); textSize = 18f; setPadding(24, 24, 24, 24) }
        ds = ArrayAdapter(this, android.R.layout.simple_list_item_1)
        val danhSach = ListView(this).apply {
            adapter = ds
            setOnItemClickListener { _, _, i, _ ->
                dangCho = KeyMap.PHIM_GAME[i]
                nhac.text = "Bấm phím cho ${KeyMap.PHIM_GAME[i]}…"
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(nhac); addView(danhSach)
        })
        hienDanhSach()
    }

    private fun hienDanhSach() {
        val map = KeyMap.load(this, false)
        ds.clear()
        ds.addAll(KeyMap.PHIM_GAME.map { p ->
            "$p: " + map.maCua(p).joinToString { KeyEvent.keyCodeToString(it).removePrefix("KEYCODE_") }
        })
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val phim = dangCho
        if (phim == null || event.keyCode == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event)
        // Học khi nhả phím: cả lần bấm bị nuốt, không lọt xuống danh sách
        if (event.action == KeyEvent.ACTION_UP) {
            KeyMap.gan(this, event.keyCode, phim)
            dangCho = null
            nhac.setText(R.string.cai_dat_phim)
            hienDanhSach()
        }
        return true
    }
}
