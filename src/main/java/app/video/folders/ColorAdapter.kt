/*
 * Each swatch is built in code as a square plain View with an oval GradientDrawable background, so
 * no layout file is needed. selectedPosition is the only shared state. Binding reads it to pick
 * the ring, and a tap changes it, rebinds the old and new rows, then calls the listener.
 */
package app.video.folders

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import vqp.cod.live.R

/**
 * A row of colour swatches. A tap marks the swatch and hands its colour to the listener.
 */
class ColorAdapter(private val context: Context, private val colors: IntArray) : RecyclerView.Adapter<ColorAdapter.SwatchHolder>() {

    interface Listener {
        fun onColorSelected(color: Int)
    }

    @JvmField
    var listener: Listener? = null
    var selectedPosition = -1

    class SwatchHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int = colors.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwatchHolder {
        // 40 dp in pixels. Margins of one eighth (5 dp) on every side leave a 10 dp gap between
        // swatches.
        val size = (40 * context.resources.displayMetrics.density).toInt()
        val view = View(context)
        view.layoutParams = RecyclerView.LayoutParams(size, size).apply { setMargins(size / 8, size / 8, size / 8, size / 8) }
        return SwatchHolder(view)
    }

    override fun onBindViewHolder(holder: SwatchHolder, position: Int) {
        val density = context.resources.displayMetrics.density
        val color = colors[position]
        holder.itemView.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            // The chosen swatch gets a thick accent ring, the others a thin grey one.
            if (position == selectedPosition) setStroke((4 * density).toInt(), ContextCompat.getColor(context, R.color.colorAccent))
            else setStroke(density.toInt().coerceAtLeast(1), ContextCompat.getColor(context, R.color.cutter_border))
        }
        holder.itemView.setOnClickListener {
            // The position is read at tap time because rows can be rebound. NO_POSITION means the
            // row is being removed or laid out, and the tap is then ignored.
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            val old = selectedPosition
            selectedPosition = pos
            // selectedPosition starts at -1, so the first tap redraws only the new row. Tapping
            // the selected swatch again keeps it selected and calls the listener again.
            if (old >= 0) notifyItemChanged(old)
            notifyItemChanged(pos)
            listener?.onColorSelected(colors[pos])
        }
    }
}
