/*
 * Gives Gson the ObjLastPlayed type; getLastPlayed passes this token's type to fromJson.
 */
package app.settings

import com.google.gson.reflect.TypeToken

import vqp.cod.live.video.model.ObjLastPlayed

class LastPlayedTypeToken : TypeToken<ObjLastPlayed>()
