/*
 * Holds four private string arrays, titles, desc, links and icons, with no accessors.
 */
package vqp.cod.live.video.model

class obj_ads(
        private val titles: Array<String>,
        private val desc: Array<String>,
        private val links: Array<String>,
        private val icons: Array<String>
)
