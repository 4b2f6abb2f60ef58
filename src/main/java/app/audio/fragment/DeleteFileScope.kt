package app.audio.fragment

import androidx.fragment.app.Fragment
import app.filebrowser.model.FileItem

/** The fragment and the tapped file that DeleteFileLambda plays from. */
class DeleteFileScope(val fragment: Fragment, val fileItem: FileItem)
