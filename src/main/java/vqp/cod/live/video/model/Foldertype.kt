/*
 * A tagged entry whose type sits alongside exactly one of folder, newVideos or last_played_video,
 * depending on the constructor used. The other two stay null.
 */
package vqp.cod.live.video.model

class Foldertype {
    var type : Int=0
    var folder: Folder? = null
    var newVideos: ArrayList<MediaWrapper>? = null
    var last_played_video:ObjLastPlayed?=null
    constructor(type : Int, mfolder: Folder) {
        folder = mfolder
        this.type=type
    }
    constructor(type : Int, newVideos: ArrayList<MediaWrapper>) {
        this.newVideos = newVideos
        this.type=type
    }
    constructor(type : Int, last_playvid: ObjLastPlayed) {
        this.last_played_video = last_playvid
        this.type=type
    }
}
