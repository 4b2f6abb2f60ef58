/*
 * Finishes an asynchronous content query by copying the first row's album_id into the activity's
 * mediaId, then closing the cursor and starting the activity's playback service.
 */
package app.audio.query;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import vqp.cod.live.audio.activity.Actvity_floting;

public  class AlbumIdQueryHandler extends AsyncQueryHandler {
    public final Actvity_floting activity;
    public AlbumIdQueryHandler(Actvity_floting activity, ContentResolver cr) {
        super(cr);
        this.activity = activity;
    }
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if(cursor != null){
            if( cursor.moveToFirst()){
                int idx = cursor.getColumnIndex("album_id");
                if (idx >=0){
                    activity.mediaId = cursor.getLong(idx);
                }


            }

        }
        if (cursor != null) {
            cursor.close();
        }

        // This runs for a null, empty or column-less result too, so playback starts with whatever
        // mediaId the activity already held.
        activity.startPlaybackService();
    }


}
