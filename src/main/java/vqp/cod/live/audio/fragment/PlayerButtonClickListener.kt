/*
 * Handles the player screen's non-transport buttons, picking the work by an action code fixed at
 * construction. It reaches back into the owning PlayerFragment for context, activity, bottom sheet
 * and queue panel. Code 4 puts the current song into or takes it out of the favorites playlist,
 * then asks the owner to refresh the heart icon. Code 1 opens the system audio-effect panel for
 * the player's session, 5 expands the bottom sheet and 0 forwards a back press. Code 3 runs the
 * delete action on the current song, and 2 flips the queue panel between expanded and collapsed.
 * Any other code does nothing.
 */
package vqp.cod.live.audio.fragment

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.audiofx.AudioEffect
import android.net.Uri
import android.provider.BaseColumns
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.music.core.audio.helper.AudioEffectImpl
import app.audio.settings.MusicPlayerRemote
import app.filebrowser.model.Playlist
import app.filebrowser.model.Song
import app.filebrowser.SongActions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import app.util.PlayerHelpers
import es.dmoral.toasty.Toasty
import vqp.cod.live.R

internal class PlayerButtonClickListener(
    private val action: Int,
    private val owner: PlayerFragment
) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            4 -> {
                val context: Context = owner.requireContext()
                val song: Song = MusicPlayerRemote.getCurrentSong()
                // When PlayerHelpers.isFavorite holds, rows for this audio id are deleted from the members of playlist
                // PlayerHelpers.favoritesPlaylist(context).id. A SecurityException is dropped, and the icon is refreshed
                // either way.
                if (PlayerHelpers.isFavorite(context, song)) {
                    val uri: Uri = MediaStore.Audio.Playlists.Members.getContentUri(
                        "external",
                        PlayerHelpers.favoritesPlaylist(context).id.toLong()
                    )
                    val selectionArgs: Array<String> = arrayOf(song.id.toString())
                    try {
                        context.contentResolver.delete(
                            uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + " =?", selectionArgs
                        )
                    } catch (e: SecurityException) {
                    }
                } else {
                    // The selection argument is the id that getOrCreatePlaylistId returns for the
                    // favorites name, so the lookup targets that single playlist row.
                    val cursor: Cursor? = PlayerHelpers.queryPlaylists(
                        context,
                        BaseColumns._ID + "=?",
                        arrayOf(
                            PlayerHelpers.getOrCreatePlaylistId(
                                context,
                                context.getString(R.string.favorites)
                            ).toString()
                        )
                    )
                    // If the cursor has no row, playlist stays the default Playlist(). Column 0
                    // is read as the id and column 1 as the name.
                    var playlist = Playlist()
                    if (cursor != null && cursor.moveToFirst()) {
                        playlist = Playlist(
                            cursor.getInt(0),
                            cursor.getString(1)
                        )
                    }
                    // Closed whether or not a row was found; with a null cursor nothing is closed.
                    cursor?.close()
                    val playlistId: Int = playlist.id
                    // Only a non-negative id adds the song and shows the success toast; otherwise
                    // the click just falls through to the icon refresh.
                    if (playlistId >= 0) {
                        val list: ArrayList<Song> =
                            arrayListOf(song)
                        // A one-element list is passed because addToPlaylist takes a list; false
                        // is passed as its last argument.
                        PlayerHelpers.addToPlaylist(
                            context,
                            list,
                            playlistId,
                            false
                        )
                        Toasty.success(
                            context,
                            context.getString(R.string.addedtofav),
                            Toast.LENGTH_SHORT,
                            true
                        ).show()
                    }
                }
                owner.updateFavoriteIcon()
            }
            1 -> {
                val activity: FragmentActivity = owner.requireActivity()
                // The session id comes from the player cast to AudioEffectImpl. With no service or
                // no player it is -1, and -1 still goes on to the panel request, since only -4 is
                // treated specially below.
                val sessionId: Int = if (MusicPlayerRemote.playbackService != null && MusicPlayerRemote.playbackService!!.player != null) (MusicPlayerRemote.playbackService!!.player as AudioEffectImpl).getAudioSessionId() else -1
                // A session id of -4 shows the not-found toast without trying to start the panel.
                if (sessionId == -4) {
                    Toast.makeText(
                        activity,
                        activity.resources.getString(R.string.equalizer_not_found),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // Builds the standard audio-effect control panel request with the session id
                    // and a music content type; if no activity can handle it, the same not-found
                    // toast is shown.
                    try {
                        val intent = Intent()
                        intent.action = AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL
                        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId)
                        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC)
                        // Request code 0; no result handling happens in this listener.
                        activity.startActivityForResult(intent, 0)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                        Toast.makeText(
                            activity,
                            activity.resources.getString(R.string.equalizer_not_found),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            5 -> {
                val bottomSheetBehavior: BottomSheetBehavior<*>? = owner.getBottomSheetBehavior()
                // Nothing happens when the owner returns no sheet, which getBottomSheetBehavior
                // does when the fragment is detached.
                bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            }
            // The Boolean from onBackPressed is dropped, so a click does nothing further when the
            // fragment declines the back press.
            0 -> owner.onBackPressed()
            // The current song is wrapped in a one-item list so the delete goes through the same
            // SongActions path used for multi-selections.
            3 -> SongActions.performAction(owner.requireContext(), R.id.action_delete, arrayListOf(MusicPlayerRemote.getCurrentSong()))
            2 -> {
                val panelState: SlidingUpPanelLayout.PanelState? = owner.getSlidingPanel().panelState
                // Any state other than EXPANDED, including null, leads to EXPANDED, so a collapsed
                // or anchored panel opens fully.
                if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    owner.getSlidingPanel().panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                } else {
                    owner.getSlidingPanel().panelState = SlidingUpPanelLayout.PanelState.EXPANDED
                }
            }
            else -> {
            }
        }
    }
}
