/*
 * Creates PlaybackService with Robolectric and registers its onBind binder on the application's
 * shadow for the service intent. A later bindService with an equal intent then connects to this
 * instance. The caller gets the controller back and destroys the service through it.
 */
package vqp.cod.live

import android.app.Application
import android.content.Context
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import vqp.cod.live.audio.service.PlaybackService

/** The system's part of bindService for the music screens: PlaybackService is created and each bind to it gets its binder. */
fun bindPlaybackService(context: Context): ServiceController<PlaybackService> {
    val playback = Intent(context, PlaybackService::class.java)
    val service = Robolectric.buildService(PlaybackService::class.java, playback).create()
    shadowOf(context.applicationContext as Application)
        .setComponentNameAndServiceForBindServiceForIntent(playback, playback.component, service.get().onBind(playback))
    return service
}
