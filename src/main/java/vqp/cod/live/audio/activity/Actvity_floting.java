/*
 * Takes the media URI from the launching intent and starts the fltser service with it for
 * playback. onCreate first needs overlay permission, sending the user to the system overlay
 * settings with request code 2084 and resuming in onActivityResult. openMediaWithPermission then
 * needs storage permission and, for content and file URIs, starts an asynchronous query through
 * AlbumIdQueryHandler. Other URIs go straight to startPlaybackService, which passes mediaUri and
 * mediaId to the service and finishes the activity.
 */
package vqp.cod.live.audio.activity;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Keep;

import app.audio.query.AlbumIdQueryHandler;
import app.filebrowser.FileUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;

import vqp.cod.live.activity.PermissionActivityWithEventBus;
import vqp.cod.live.audio.service.fltser;

public class Actvity_floting extends PermissionActivityWithEventBus {

	public static final int QUERY_TOKEN = 0;

	public Uri mediaUri;
	/**
	 * -1 when no media row is known; the service receives it as the text "-1".
	 */
	public long mediaId = -1;



	/**
	 * EasyPermissions calls this method again once the storage request is granted, so requesting
	 * permission and returning is enough; Keep stops code shrinking from removing it, since it is
	 * reached through the annotation rather than only by direct calls.
	 */
	@AfterPermissionGranted(PermissionActivityWithEventBus.STORAGE_REQUEST)
	@Keep
	public void openMediaWithPermission() {

		if (hasStoragePermission()) {

			if (mediaUri != null) {

				String scheme = mediaUri.getScheme();

				// A missing or empty scheme starts the service directly, and so do schemes other
				// than content and file, such as an http stream, which have nothing to query.
				if (!TextUtils.isEmpty(scheme)) {
					AsyncQueryHandler handler = new AlbumIdQueryHandler(this, getContentResolver());

					if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {

						// MediaStore rows are asked for the album id, title and artist. Other
						// providers get a null projection, so all of their columns come back.
						if (mediaUri.getAuthority().equals(MediaStore.AUTHORITY)) {

							String[] projection = {MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST};
							// Every query uses token 0 and a null cookie, so the handler cannot
							// tell the content and file queries apart by those values.
							handler.startQuery(QUERY_TOKEN, null, mediaUri, projection, null, null, null);

						} else {
							handler.startQuery(QUERY_TOKEN, null, mediaUri, null, null, null, null);
						}

					} else if (scheme.equals(ContentResolver.SCHEME_FILE)) {

						String path = mediaUri.getPath();
						String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST};
						String selection = MediaStore.Audio.Media.DATA + "=?";
						String[] args = {path};

						handler.startQuery(QUERY_TOKEN, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, args, null);
					} else {
						startPlaybackService();
					}
				} else {
					startPlaybackService();
				}
			}

		} else {
			requestStoragePermission();
		}
	}



	public final void startPlaybackService() {
		try {
			Intent intent = new Intent(this, fltser.class);
			intent.setAction("vqp.cod.liveACTION_START");
			// mediaUri is non-null on every path here, since onCreate finishes early when the
			// intent has no data.
			intent.putExtra("uri", mediaUri.toString());
			intent.putExtra("id", (mediaId + ""));
			startService(intent);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
	
		// The activity finishes even when starting the service threw.
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		switch (requestCode) {

			case 2084: {

				// The overlay permission is checked again directly; the result code from the
				// settings screen is not looked at.
				if (FileUtils.INSTANCE.canDrawOverlay(this) ) {
					openMediaWithPermission();
				}
				else {
					finish();
				}

			} break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// A missing intent or missing data ends the activity at once, with no service started.
		if (intent == null) {
			finish();
			return;
		}

		mediaUri = intent.getData();

		if (mediaUri == null) {
			finish();
			return;
		}

		if(!FileUtils.INSTANCE.canDrawOverlay(this)) {

			try {
				startActivityForResult(
						new Intent(
								Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
								Uri.parse("package:" + getPackageName())
						),
						2084
				);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			openMediaWithPermission();
		}
	}



	@Override
	public void onResume() {
		super.onResume();
	}

	
	/**
	 * Receives String events on the main thread and ignores them.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(String message) {

	}
}
