/*
 * Subclassing TypeToken captures the BassTreble type so Gson can resolve it at runtime.
 */
package app.settings

import vqp.cod.live.video.model.BassTreble

class BassTrebleTypeToken : com.google.gson.reflect.TypeToken<BassTreble>()
