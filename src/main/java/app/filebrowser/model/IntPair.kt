/*
 * Holds two immutable ints; it is not a data class, so equality is by reference.
 */
package app.filebrowser.model

class IntPair(val first: Int, val second: Int)
