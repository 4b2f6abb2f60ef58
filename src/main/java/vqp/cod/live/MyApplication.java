package vqp.cod.live;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.RemoteException;

import app.constants.Constants;
import app.filebrowser.FileUtils;
import app.media.player.server.AppPreferences;
import app.media.player.server.http.WebServer;

import i0.a.a.a.v0.m.o1.c;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.logging.Level;

import m0.t.k.p;

import n0.f.b.b.i.a.ha;
import n0.f.b.b.i.a.ia;
import n0.f.b.b.i.a.j;
import n0.f.b.b.i.a.j9;
import n0.f.b.b.i.a.ja;
import n0.f.b.b.i.a.k8;
import n0.f.b.b.i.a.s2;
import n0.f.b.b.i.a.t;
import n0.f.b.b.i.a.y2;

import s0.a.a.a.b.c.b;
import s0.a.b.d;
import s0.a.b.e;
import s0.a.b.g;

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
        e.b builder = new e.b(this);
        builder.b = 480;
        builder.c = 480;
        builder.d = 480;
        builder.e = 480;
        builder.f = null;
        // This value becomes fileCount below. A value of 0 or less selects the unlimited disk
        // cache.
        builder.m = 500;
        builder.s = FileUtils.imageOptions;
        Executor taskExecutor = builder.g;
        // Set before the executor defaults below, because builder.h takes builder.k as its second
        // c.w argument.
        builder.k = 10;
        if (taskExecutor == null) {
            builder.g = c.w(3, 10, 1);
        } else {
            builder.i = true;
        }
        if (builder.h == null) {
            builder.h = c.w(3, builder.k, 1);
        } else {
            builder.j = true;
        }
        if (builder.o == null) {
            if (builder.p == null) {
                builder.p = new s0.a.a.a.c.a();
            }
            Context context = builder.a;
            s0.a.a.a.c.a nameGenerator = builder.p;
            int fileCount = builder.m;
            File cacheDir = c.M(context, false);
            File reserveDir = new File(cacheDir, "uil-images");
            // If the "uil-images" subdirectory cannot be created, the cache directory itself is
            // used instead.
            if (!reserveDir.exists() && !reserveDir.mkdir()) {
                reserveDir = cacheDir;
            }
            s0.a.a.a.a diskCache;
            createCache: {
                // A positive fileCount tries the limited cache. If its constructor throws
                // IOException, or fileCount is 0 or less, the unlimited cache below is built
                // instead.
                if (fileCount > 0) {
                    File baseDir = c.M(context, true);
                    File imagesDir = new File(baseDir, "uil-images");
                    // Falls back to the base directory in the same way when "uil-images" cannot be
                    // created there.
                    File lruDir = !imagesDir.exists() && !imagesDir.mkdir() ? baseDir : imagesDir;
                    try {
                        diskCache = new b(lruDir, reserveDir, nameGenerator, 0L, fileCount);
                        break createCache;
                    } catch (IOException ignored) {
                        // falls back to the unlimited cache below
                    }
                }
                File baseDir = c.M(context, true);
                diskCache = new s0.a.a.a.b.b(baseDir, reserveDir, nameGenerator);
            }
            builder.o = diskCache;
        }
        if (builder.n == null) {
            Context context = builder.a;
            ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
            int memoryClass = activityManager.getMemoryClass();
            // apps with a large heap use the large memory class
            int cacheSize = ((context.getApplicationInfo().flags & 0x100000) != 0
                    ? activityManager.getLargeMemoryClass() : memoryClass) * 1048576 / 8;
            // The cache size in bytes is one eighth of the memory class. For example, a class of
            // 256 gives 256 * 1048576 / 8 = 33554432 bytes (32 MiB).
            builder.n = new s0.a.a.b.b.a(cacheSize);
        }
        if (builder.q == null) {
            Context context = builder.a;
            builder.q = new s0.a.b.q.a(context);
        }
        if (builder.r == null) {
            builder.r = new s0.a.b.o.a(false);
        }
        if (builder.s == null) {
            builder.s = new s0.a.b.c.b().a();
        }
        e configuration = new e(builder, null);
        d imageLoader = d.d();
        // Only the first configuration takes effect. Once imageLoader.b is set, later calls leave
        // the loader unchanged.
        synchronized (imageLoader) {
            if (imageLoader.b == null) {
                imageLoader.c = new g(configuration);
                imageLoader.b = configuration;
            }
        }

        // mobile ads initialization
        int adsMode = Constants.NONE;
        ia adsManager = ia.c();
        Object lock = adsManager.c;
        synchronized (lock) {
            // Flag e is set before any work is done, so the SDK setup runs at most once per
            // process, even if that attempt fails.
            if (!adsManager.e && !adsManager.f) {
                adsManager.e = true;
                try {
                    // keeps the RemoteException handler below valid
                    if (false) {
                        throw (RemoteException) null;
                    }
                    // s2.a is created on first use, before it is called below.
                    if (s2.a == null) {
                        s2.a = new s2();
                    }
                    s2.a.b(this, null);
                    adsManager.b(this);
                    adsManager.d.a0(new y2());
                    adsManager.d.Q();
                    j9 adsService = adsManager.d;
                    ha initCallback = new ha(adsManager, this);
                    adsService.B4(null, new n0.f.b.b.f.b<>(initCallback));
                    Objects.requireNonNull(adsManager.h);
                    Objects.requireNonNull(adsManager.h);
                    t.a(this);
                    j<Boolean> initFlag = t.d;
                    if (!k8.a.f.a(initFlag).booleanValue() && !adsManager.a().endsWith("0")) {
                        p.j2("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
                        adsManager.i = new ja(adsManager);
                    }
                } catch (RemoteException exception) {
                    // A RemoteException is only logged. Because e stays true, the setup is not
                    // tried again.
                    p.e2("MobileAdsSettingManager initialization failed", exception);
                }
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Server shutdown is only attempted when connections has been set.
        if (connections != null) {
            // stops the embedded server and closes its client connections
            WebServer server = AppPreferences.server;
            if (server != null) {
                try {
                    WebServer.closeQuietly(server.serverSocket);
                    WebServer.DefaultRunner runner = (WebServer.DefaultRunner) server.asyncRunner;
                    Objects.requireNonNull(runner);
                    // Loops over a copy, so the loop is unaffected if runningClients changes while
                    // clients are being closed.
                    for (WebServer.ClientHandler handler : new ArrayList<>(runner.runningClients)) {
                        WebServer.closeQuietly(handler.inputStream);
                        WebServer.closeQuietly(handler.socket);
                    }
                    Thread serverThread = server.serverThread;
                    if (serverThread != null) {
                        // join blocks until the server thread ends. An InterruptedException is
                        // caught and logged by the handler below.
                        serverThread.join();
                    }
                } catch (Exception exception) {
                    WebServer.LOGGER.log(Level.SEVERE, "Could not stop all connections", exception);
                }
                // Cleared whether or not the shutdown steps above succeeded.
                AppPreferences.server = null;
            }
        }
    }
}
