/*
 * Asks the user for read and write access to a folder tree through the system tree picker and
 * reports the result by local broadcast. onCreate shows a dialog whose grant button starts the
 * picker with request code 1. onActivityResult then persists the returned tree permission, records
 * it in permissionGranted and finishes. Cancelling the dialog, or leaving through the help button,
 * also finishes the activity, and onDestroy then sends whatever flag was recorded.
 */
package vqp.cod.live.FileOperation.Acitivity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import vqp.cod.live.R;

public class SafPermissionActivity extends AppCompatActivity
{

	public static final int DEFAULT_INT = 0;
	/**
	 * Stays false unless the picker returns a tree URI, so every other way out of the activity
	 * broadcasts false.
	 */
	public boolean permissionGranted = false;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		// 1 is the request code the grant button passes to startActivityForResult, so only the
		// picker's result is handled here.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK && resultIntent.getData() != null) {
				
				Uri treeUri = resultIntent.getData();
				// A persistable grant keeps access to the tree after this activity and the app
				// process end, not just while the returned intent is alive.
				getContentResolver().takePersistableUriPermission(
						treeUri, 
						Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						);
				permissionGranted = true;
			}
			else {
				permissionGranted = false;
			}
			// Finishing in both branches leads to onDestroy, which broadcasts the outcome.
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// If no app handles the tree picker, no dialog is shown and the activity finishes at once.
		if (intent.resolveActivity(getPackageManager()) != null) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.write_access)
			.setMessage(R.string.saf_message)
			.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Open the help video in the YouTube app, falling back to the browser
					Context context = SafPermissionActivity.this;
					Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:7hYf954AycA"));
					Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=7hYf954AycA"));
					try {
						context.startActivity(appIntent);
					}
					catch (ActivityNotFoundException e) {
						context.startActivity(webIntent);
					}
					// Cancelling runs the cancel listener below, so the activity finishes right
					// after the video is opened.
					dialog.cancel();

				}})
				.setPositiveButton(R.string.grant_access, new DialogInterface.OnClickListener() {


					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes on this click, but the activity stays open so it can
						// receive the picker result in onActivityResult.
						startActivityForResult(intent, 1);

					}})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					})
					.show();				
		}	
		else finish();
	}

	@Override
	public void onDestroy()
	{
		// Sent once the activity finishes, not on a recreation such as rotation, so listeners get
		// false whenever no tree was granted.
		if (isFinishing()) {
			Intent intent=new Intent("com.uplayer.SAF_RESULT");
			intent.putExtra("com.uplayer.SAF_GRANTED",permissionGranted);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		
		super.onDestroy();
	}

	
	
}
