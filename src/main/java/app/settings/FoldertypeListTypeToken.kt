/*
 * Subclassing TypeToken keeps the Foldertype element type of the ArrayList, which Gson needs to
 * build the list.
 */
package app.settings

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import vqp.cod.live.video.model.Foldertype

class FoldertypeListTypeToken : TypeToken<ArrayList<Foldertype>>()
