/*
 * Application subclass that stores itself in a static field when created and builds one shared
 * Volley queue on first use. Requests are tagged so that a group can be cancelled together.
 */
package it.branotec.prowebmobilityexpress;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The Application: holds the one Volley queue of the app, made from the application context.
 */
public class ConnectionController extends Application {

    public static final String TAG = ConnectionController.class.getSimpleName();

    private static ConnectionController instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this onCreate has run, so Helper and the tests can use it
        // only after the app is created.
        instance = this;
    }

    public static synchronized ConnectionController getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context, so the queue does not hold on to any activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        addToRequestQueue(req, TAG);
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing when no request was ever queued, rather than creating a queue just to
        // cancel.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }
}
