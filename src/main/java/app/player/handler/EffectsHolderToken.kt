package app.player.handler

import vqp.cod.live.video.model.EffectsHolder

/** GSON type token helpers. */
class EffectsHolderToken : com.google.gson.reflect.TypeToken<EffectsHolder>()
