/*
 * Extension sets that a lookup must hit with a lower-cased name that includes the dot: ".MP3" and
 * "mp3" do not match, ".mp3" does. @JvmField makes each set a static field for Java callers.
 */
package app.constants

/**
 * Media file extensions, lower case with the dot, as the folder browsers filter them.
 */
object FileTypes {
    @JvmField
    val audio = hashSetOf(".mp3", ".m4a", ".aac", ".wav", ".flac", ".ogg", ".opus", ".amr", ".wma", ".mid", ".3ga")

    @JvmField
    val video = hashSetOf(".mp4", ".m4v", ".3gp", ".mkv", ".webm", ".avi", ".mov", ".flv", ".wmv", ".ts", ".mpg", ".mpeg")

    @JvmField
    val image = hashSetOf(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp")
}
