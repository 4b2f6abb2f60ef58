package vqp.cod.live.audio.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.MenuItem
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File
import vqp.cod.live.R
import app.constants.ViewIds
import vqp.cod.live.activity.BaseActivity
import app.filebrowser.model.Song
import app.tags.TagEditState
import app.filebrowser.AdLoader
import app.filebrowser.SongActions

/**
 * Activity to let a user edit the tags of a song. It shows text fields with the song information,
 * the cover image that can be replaced by a picked and cropped image, and a [FloatingActionButton]
 * that saves the tags.
 */
class TagEditActivity : BaseActivity() {
    /**
     * Request code matched in onActivityResult; it has to differ from UCrop.REQUEST_CROP so the
     * two branches stay apart.
     */
    private val pickRequestCode = 19
    /**
     * Every crop writes to the same file in cacheDir, so a new crop replaces the previous one.
     */
    private val cropFileName = "SampleCropImage"
    var song: Song? = null
    lateinit var viewModel: TagEditState

    companion object {
        const val NO_REQUEST = 0

        /**
         *  The `Picker` Intent:  Only images are to be displayed
         */
        @JvmStatic
        fun launchImagePicker(activity: TagEditActivity) {
            // If the picker cannot be started, the error is only logged and no result comes back.
            try {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intent.type = "image/*"
                activity.startActivityForResult(intent, activity.pickRequestCode)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     *  Handle data from activity returning with result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Shown when the cropped file reported by UCrop does not exist.
        val displayError = {
            val toast = Toast.makeText(this, R.string.filenotfound, Toast.LENGTH_SHORT)
            toast.show()
            Unit
        }

        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if(data == null) {
                return
            }

            /*
             *  Returning from the image picker: crop the picked image
             */
            if (requestCode == pickRequestCode) {
                // A picker result without a URI is dropped silently.
                val sourceUri = data.data ?: return
                val cropImageUri: Uri
                var fname = cropFileName

                fname = "$fname.jpg"

                cropImageUri = Uri.fromFile(File(cacheDir, fname))

                /* build the UCrop intent by hand */
                val ucrop = Intent()

                val copyOptions = Bundle()
                val options = Bundle()
                // The crop is saved as JPEG at quality 90, with bottom controls hidden and a
                // free-form crop box.
                options.putString(UCrop.Options.EXTRA_COMPRESSION_FORMAT_NAME, Bitmap.CompressFormat.JPEG.name)
                options.putInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90)
                options.putBoolean(UCrop.Options.EXTRA_HIDE_BOTTOM_CONTROLS, true)
                options.putBoolean(UCrop.Options.EXTRA_FREE_STYLE_CROP, true)
                ucrop.setClass(this, UCropActivity::class.java)
                copyOptions.putAll(options)

                val extras = Bundle()
                extras.putParcelable(UCrop.EXTRA_INPUT_URI, sourceUri)
                extras.putParcelable(UCrop.EXTRA_OUTPUT_URI, cropImageUri)
                extras.putAll(copyOptions)


                extras?.let { ucrop.putExtras(it)}
                // The crop result comes back under UCrop.REQUEST_CROP, the branch below.
                startActivityForResult(ucrop, UCrop.REQUEST_CROP)

            } else if(requestCode == UCrop.REQUEST_CROP) {
                // A crop result without an output URI or path throws instead of returning quietly.
                val resultUri = data.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI) ?: throw NullPointerException()
                val fullPath = resultUri.path ?: throw NullPointerException()

                val file = File(fullPath)
                if(!file.exists()) {
                    displayError()
                    return
                }

                /* show the cropped image and keep its file for saving */
                val cover = findViewById<ImageView>(ViewIds.img_cover)
                // Every crop has the same URI, which ImageView would not load again, so it is cleared first.
                cover.setImageURI(null)
                cover.setImageURI(resultUri)
                viewModel.artworkFile = file
                app.util.Helpers.debug(this, fullPath)
            }
        }
    }

    /**
     * Create tag editor activity interface
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_tageditor)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        // The ViewModel outlives configuration changes, so a picked file and a running save are
        // kept across rotation.
        viewModel = ViewModelProviders.of(this).get(TagEditState::class.java)

        // Any status emission closes the editor, whatever its value; the observer is bound to this
        // activity's lifecycle.
        object:Observer<Boolean>{
            override fun onChanged(changed: Boolean?) {
                finish()
            }

        }.also {
            viewModel.status.observe(this, it)
        }

        supportActionBar!!.elevation = 0f
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        // The intent must carry a Song under "song_key"; if it is missing, the cast to a non-null
        // Song throws.
        song = intent?.extras?.get("song_key") as Song

        findViewById<TextInputLayout>(ViewIds.edt_title).editText?.setText(song!!.title)
        findViewById<TextInputLayout>(ViewIds.edt_album).editText?.setText(song!!.album)
        findViewById<TextInputLayout>(ViewIds.edt_artist).editText?.setText(song!!.artist)
        // Year and track are numbers, so they are shown as text.
        findViewById<TextInputLayout>(ViewIds.edt_year).editText?.setText(song!!.year.toString())
        findViewById<TextInputLayout>(ViewIds.edt_track).editText?.setText(song!!.track.toString())

        /* display the existing album art */
        val cover = findViewById<ImageView>(ViewIds.img_cover)
        SongActions.loadSongAlbumArt(this, song!!, cover)

        // The index selects the action: 0 and 1 open the image picker, 2 saves the tags.
        findViewById<FloatingActionButton>(ViewIds.btn_editart).setOnClickListener(TagEditClickListener(0, this))
        findViewById<CardView>(ViewIds.card_img).setOnClickListener(TagEditClickListener(1, this))
        findViewById<FloatingActionButton>(ViewIds.fab_save).setOnClickListener(TagEditClickListener(2, this))

        AdLoader.loadBannerAd(this, findViewById<LinearLayout>(ViewIds.linearlayout_ad), false, true, true, null)
    }

    /**
     *  Closes the activity when the home button is pressed
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
