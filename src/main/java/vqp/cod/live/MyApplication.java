package vqp.cod.live;

import android.app.Application;

import app.filebrowser.FileUtils;
import app.media.player.server.AppPreferences;
import app.media.player.server.http.WebServer;

import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Runs image loader setup and one-time ads SDK startup in onCreate. onTerminate stops the embedded
 * web server if one is running.
 */
public class MyApplication extends Application {
    public static MyApplication instance;
    public AppPreferences connections;
    public boolean imageLoaderReady = false;
    public boolean adsReady = false;
    public float ratio = 0.3f;
    public boolean fetchInProgress = false;
    public boolean debugMode = false;
    public long minTimestamp = Long.MAX_VALUE;
    public static Calendar calendar;
    public ArrayList<String> tags;
    public static boolean initialized = false;

    /**
     * Returns the instance stored in onCreate, or null before onCreate has run.
     */
    public static synchronized MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that code run later in onCreate can already reach the instance through
        // getInstance.
        instance = this;

        // image loader configuration
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 480)
                .diskCacheExtraOptions(480, 480, null)
                // A value of 0 or less selects the unlimited disk cache.
                .diskCacheFileCount(500)
                .threadPriority(10)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(FileUtils.imageOptions);
        // Only the first configuration takes effect; later calls leave the loader unchanged.
        ImageLoader.getInstance().init(builder.build());

        // mobile ads initialization, at most once per process
        MobileAds.initialize(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Server shutdown is only attempted when connections has been set.
        if (connections != null) {
            // stops the embedded server and closes its client connections
            WebServer server = AppPreferences.server;
            if (server != null) {
                // closes the server socket and the client connections, then waits for the server
                // thread to end
                server.stop();
                // Cleared whether or not the shutdown steps above succeeded.
                AppPreferences.server = null;
            }
        }
    }
}
