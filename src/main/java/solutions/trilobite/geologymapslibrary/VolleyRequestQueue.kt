/*
 * One lazily created request queue per process. getInstance builds it on first use, and callers
 * then add requests, or stop all requests and restart the queue.
 */
package solutions.trilobite.geologymapslibrary

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * The app's one Volley queue, kept on the application context.
 */
class VolleyRequestQueue private constructor(context: Context) {
    private val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }

    // Cancels every pending request and stops the queue's threads; restart() starts them again.
    fun cancelAllRequests() {
        requestQueue.cancelAll { true }
        requestQueue.stop()
    }

    fun restart() {
        requestQueue.start()
    }

    companion object {
        @Volatile
        private var instance: VolleyRequestQueue? = null

        /**
         * Double-checked locking: instance is volatile and re-checked inside the lock, so two
         * threads never build two queues. Only the first caller's context is used.
         */
        fun getInstance(context: Context): VolleyRequestQueue =
            instance ?: synchronized(this) {
                instance ?: VolleyRequestQueue(context).also { instance = it }
            }
    }
}
