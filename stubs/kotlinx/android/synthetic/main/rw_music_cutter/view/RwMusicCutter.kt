// Stand-in for the Kotlin Android Extensions synthetic view properties of layout rw_music_cutter (no such
// compiler plugin runs here): each property finds its view by id.
package kotlinx.android.synthetic.main.rw_music_cutter.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import vqp.cod.live.R

val View.txt_title: TextView get() = findViewById(R.id.txt_title)
val View.img_menu: ImageView get() = findViewById(R.id.img_menu)
val View.img_card: View get() = findViewById(R.id.img_card)
