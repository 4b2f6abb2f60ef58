/*
 * Holds one flag, enabled, for as long as the view model lives.
 */
package app.audio.viewmodel

import androidx.lifecycle.ViewModel

/**
 * The enabled value lives in a ViewModel, so it survives configuration changes. It starts as true.
 */
class PlayerViewModel : ViewModel() {
    var enabled = true
}
