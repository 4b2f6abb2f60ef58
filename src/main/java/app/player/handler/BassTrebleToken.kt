/*
 * Supplies the Gson runtime type used to deserialize BassTreble from JSON.
 */
package app.player.handler

import vqp.cod.live.video.model.BassTreble

class BassTrebleToken : com.google.gson.reflect.TypeToken<BassTreble>()
