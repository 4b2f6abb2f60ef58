package app.audio.fragment

import androidx.fragment.app.Fragment
import app.filebrowser.model.FileItem

/** The fragment and the tapped file that PlayFileLambda plays from. */
class PlayFileScope(val fragment: Fragment, val fileItem: FileItem)
