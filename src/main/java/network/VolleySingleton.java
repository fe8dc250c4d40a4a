/*
 * Keeps one Volley request queue per process so every caller shares it: getInstance builds the
 * holder on its first call and returns that same object afterwards, and addToRequestQueue passes
 * each request on to the queue.
 */
package network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import support.AppHttpStack;

/**
 * One request queue for the whole app, made on first use from the application context.
 */
public class VolleySingleton {
    private static VolleySingleton instance;
    private RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        // The application context is used so that the queue holds no reference to an activity
        // passed in by a caller.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new AppHttpStack());
    }

    /**
     * Synchronized so that two threads racing on the first call cannot both build a queue. The
     * context is read only on that first call.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        requestQueue.add(req);
    }
}
