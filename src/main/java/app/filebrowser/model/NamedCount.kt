/*
 * Pairs a nullable name with an int count, both read-only.
 */
package app.filebrowser.model

class NamedCount(val name: String?, val count: Int)
