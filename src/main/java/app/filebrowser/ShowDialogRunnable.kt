package app.filebrowser

import android.content.Context

class ShowDialogRunnable(private val context: Context) : Runnable {

    /**
     * Meant to run on the UI thread. A wrong Context type or any other failure is only logged.
     */
    override fun run() {
        try {
            val dialog: m0.m.d.c = n0.a.a.b()

            val fm = (context as m0.b.k.j).T()
            dialog.g1(fm, "Dialog Fragment")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
