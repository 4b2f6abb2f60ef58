/*
 * Pairs a nullable list of songs with an int position, both read-only.
 */
package app.filebrowser.model

import java.util.ArrayList

class ItemPage(val items: ArrayList<Song>?, val position: Int)
