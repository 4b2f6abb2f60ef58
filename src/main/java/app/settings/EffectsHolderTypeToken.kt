/*
 * Subclassing TypeToken captures the EffectsHolder type so Gson can resolve it at runtime.
 */
package app.settings

import com.google.gson.reflect.TypeToken

import vqp.cod.live.video.model.EffectsHolder

class EffectsHolderTypeToken : TypeToken<EffectsHolder>()
