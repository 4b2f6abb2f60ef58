/*
 * Wraps a nullable list of path strings; the class has no other members.
 */
package vqp.cod.live.video.model

class ObjLastPlaylist(val paths: ArrayList<String>?)
