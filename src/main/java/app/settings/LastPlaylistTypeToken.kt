/*
 * Subclassing TypeToken captures the ObjLastPlaylist type so Gson can resolve it at runtime.
 */
package app.settings

import com.google.gson.reflect.TypeToken

import vqp.cod.live.video.model.ObjLastPlaylist

class LastPlaylistTypeToken : TypeToken<ObjLastPlaylist>()
