package biz.taltara.fuelandconsumerandroid.volley;

import android.content.Context;

import com.android.volley.RequestQueue;

/**
 * Holds the one request queue the whole app sends through, made with Volley's toolbox on the
 * application context so that no activity is kept alive by it.
 */
public class Volley {
    private static Volley instance;
    private final RequestQueue requestQueue;

    private Volley(Context context) {
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized Volley getInstance(Context context) {
        if (instance == null) {
            instance = new Volley(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
