package app.folder.options

import android.graphics.drawable.Drawable

/**
 * One item of an inflated option menu: id is the menu item's id.
 */
class MenuOption(val id: Int, val title: CharSequence?, val icon: Drawable?)
