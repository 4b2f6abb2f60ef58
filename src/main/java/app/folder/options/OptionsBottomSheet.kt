/*
 * Bottom sheet that builds its whole view in code from its arguments: a vertical LinearLayout with
 * an optional inflated header above a RecyclerView grid. readOptions turns the OptionItem menus
 * into MenuOption rows, OptionAdapter binds them, and a tap goes through select to the one shared
 * listener and then dismisses the sheet. The listener is a plain field and not part of the
 * arguments, so a sheet recreated by the system has none until a caller sets it again, and a tap
 * then only closes the sheet.
 */
package app.folder.options

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import vqp.cod.live.R

/**
 * Lists the visible items of the menus in the "options" argument (OptionItem), each row made from
 * the "layout" argument in "columns" columns, under a "header" text shown in the
 * "header_layout_res" layout. A tap hands the item and this sheet's tag to the listener, then the
 * sheet closes.
 */
class OptionsBottomSheet : BottomSheetDialogFragment() {

    interface OptionListener {
        fun onOptionSelected(tag: String?, option: MenuOption)
    }

    @JvmField
    var optionListener: OptionListener? = null

    /** The same listener as optionListener. */
    var listener: OptionListener?
        get() = optionListener
        set(value) {
            optionListener = value
        }

    /** The same listener as optionListener. */
    var onOptionSelected: OptionListener?
        get() = optionListener
        set(value) {
            optionListener = value
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        val header = args.getString("header")
        val headerLayout = args.getInt("header_layout_res", 0)
        // The header appears only when both the text and a layout are given; its title is the view
        // with id bsheet_header_title, or the layout's root when that is a TextView.
        if (header != null && headerLayout != 0) {
            val headerView = inflater.inflate(headerLayout, root, false)
            val title = headerView.findViewById<TextView?>(R.id.bsheet_header_title) ?: headerView as? TextView
            title?.text = header
            root.addView(headerView)
        }
        val recyclerView = RecyclerView(context)
        // An absent, 0 or negative column count gives one column.
        recyclerView.layoutManager = GridLayoutManager(context, args.getInt("columns", 1).coerceAtLeast(1))
        recyclerView.adapter = OptionAdapter(readOptions(args), args.getInt("layout", R.layout.bsheet_dialog_fragment_item))
        root.addView(recyclerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        return root
    }

    /**
     * Inflates every OptionItem's menu and keeps its visible items in order.
     */
    private fun readOptions(args: Bundle): List<MenuOption> {
        val context = requireContext()
        val options = ArrayList<MenuOption>()
        @Suppress("DEPRECATION")
        val items = args.get("options") as? List<*> ?: return options
        for (item in items) {
            if (item !is OptionItem) continue
            // A PopupMenu on a throwaway view only supplies an empty Menu for MenuInflater to
            // fill.
            val menu = PopupMenu(context, View(context)).menu
            MenuInflater(context).inflate(item.menuRes, menu)
            for (i in 0 until menu.size()) {
                val menuItem = menu.getItem(i)
                if (menuItem.isVisible) options.add(MenuOption(menuItem.itemId, menuItem.title, menuItem.icon))
            }
        }
        return options
    }

    private fun select(option: MenuOption) {
        // The tag lets one listener tell several sheets apart; dismissAllowingStateLoss avoids an
        // exception when the tap lands after the state was saved.
        optionListener?.onOptionSelected(tag, option)
        dismissAllowingStateLoss()
    }

    private inner class OptionAdapter(val options: List<MenuOption>, val layout: Int) :
            RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val option = options[position]
            val view = holder.itemView
            val title = view.findViewById<TextView?>(R.id.bsheet_item_title) ?: view as? TextView
            title?.text = option.title
            view.findViewById<ImageView?>(R.id.bsheet_item_icon)?.apply {
                setImageDrawable(option.icon)
                // A null icon hides the image view instead of leaving an empty gap.
                visibility = if (option.icon != null) View.VISIBLE else View.GONE
            }
            view.setOnClickListener { select(option) }
        }

        override fun getItemCount(): Int = options.size
    }

    companion object
}
