/*
 * Subclassing TypeToken captures the obj_subtitle type so Gson can resolve it at runtime.
 */
package app.settings

import com.google.gson.reflect.TypeToken

import vqp.cod.live.video.model.obj_subtitle

class SubtitleTypeToken : TypeToken<obj_subtitle>()
