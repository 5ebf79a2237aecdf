/*
 * Keeps one shared manager that, on init, stores the callback and starts a new thread running
 * OaidFetcher.fetchOaid with the application context, so the result is delivered on that
 * background thread.
 */
package cc.quicklogin.common.oaid;

import android.app.Application;
import android.content.Context;

/**
 * Facilitates asynchronous OAID retrieval with callback results.
 */
public class OaidManager {
    private static volatile OaidManager instance;
    /**
     * Read by the worker thread when it starts; a later init replaces it.
     */
    private OaidCallback callback;

    private OaidManager() {
    }

    /**
     * Returns the singleton instance.
     */
    public static OaidManager getInstance() {
        if (instance == null) {
            instance = new OaidManager();
        }
        return instance;
    }

    private void fetchAsync(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new OaidFetcher(context).fetchOaid(OaidManager.this.callback);
            }
        }).start();
    }

    /**
     * Initiates OAID retrieval with the provided context and callback.
     */
    public void init(Context context, OaidCallback callback) {
        // A null context does nothing: the callback is neither stored nor called.
        if (context != null) {
            this.callback = callback;
            // Passes the application context so that the fetcher, which binds services, holds no
            // Activity.
            if (!(context instanceof Application)) {
                context = context.getApplicationContext();
            }
            this.fetchAsync(context);
        }
    }
}
