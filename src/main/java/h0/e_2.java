/*
 * Loads typefaces for a font request, first looking in the shared store a under a key built from
 * the request and style. c does the full load: lookup, family fetch, status mapping through b,
 * typeface creation and storing the result in a. d runs c asynchronously and merges concurrent
 * requests for the same key into one fetch whose result goes to every waiting callback. e runs c
 * either on the calling thread or on pool b with a timeout. Results are carried as e_3, holding
 * either a typeface or a nonzero error code.
 */
package h0;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

class e_2 {

    static final q.e_2<String, Typeface> a = new q.e_2<>(16);

    private static final ExecutorService b = g_2.a("fonts-androidx", 10, 10000);

    /**
     * Builds the key used for a and d. For example, a request whose d() returns "sans" with style
     * 1 gives "sans-1".
     */
    private static String a(d_2 request, int style) {
        return request.d() + "-" + style;
    }

    /**
     * Guards d and is held only while pending lists are read or changed, never while callbacks
     * run.
     */
    static final Object c = new Object();

    /**
     * Callbacks waiting on an in-flight fetch, per key. A key is present from the first d call
     * until the reply delivers its result.
     */
    static final q.g_2<String, ArrayList<j0.a_2<e_3>>> d = new q.g_2<>();

    static final class e_3 {
        final int b;
        final Typeface a;

        e_3(int resultCode) {
            this.a = null;
            this.b = resultCode;
        }

        e_3(Typeface typeface) {
            this.a = typeface;
            this.b = 0;
        }

        @SuppressLint("WrongConstant")
        boolean a() { return this.b == 0; }
    }

    // Maps the fetch status and the per-font result codes to a single result code
    @SuppressLint("WrongConstant")
    private static int b(final f_2.a_2 result) {
        // For example, status 0 with per-font codes {0, 3} returns 3, with {0, -5} returns -3, and
        // with an empty array returns 1. Status 1 returns -2, and any other status returns -3.
        final int statusCode = result.c();
        if (statusCode == 0) {
            f_2.b_2[] fonts = result.b();
            if (fonts == null || fonts.length == 0) {
                return 1;
            }
            for (f_2.b_2 font : fonts) {
                int resultCode = font.b();
                if (resultCode != 0) {
                    return resultCode < 0 ? -3 : resultCode;
                }
            }
            return 0;
        } else if (statusCode == 1) {
            return -2;
        }
        return -3;
    }

    static e_3 c(
            final String key,
            final Context context,
            final d_2 request,
            final int style) {
        Typeface typeface = e_2.a.c(key);
        if (typeface != null) {
            return new e_3(typeface);
        }

        f_2.a_2 familyResult;
        try {
            familyResult = c_2.d(context, request, null);
        } catch (PackageManager.NameNotFoundException e) {
            return new e_3(-1);
        }
        int resultCode = b(familyResult);
        if (resultCode != 0) {
            return new e_3(resultCode);
        }
        typeface = b0.d_2.b(
                context, null, familyResult.b(), style);
        if (typeface != null) {
            // Only successes are stored, so a failed key is fetched again on the next request.
            e_2.a.d(key, typeface);
            return new e_3(typeface);
        } else {
            return new e_3(-3);
        }
    }

    static Typeface d(
            final Context context,
            final d_2 request, final int style,
            final Executor executor,
            final a_2 fontCallback) {
        final String key = a(request, style);
        Typeface typeface = e_2.a.c(key);
        if (typeface != null) {
            fontCallback.b(new e_3(typeface));
            return typeface;
        }

        final j0.a_2<e_3> callback = new j0.a_2<e_3>() {
            @Override
            public void a(e_3 result) {
                fontCallback.b(result);
            }
        };

        synchronized (e_2.c) {
            // An existing list means a fetch for this key is already running, so the callback
            // joins it and the caller gets null.
            ArrayList<j0.a_2<e_3>> pending = e_2.d.get(key);
            if (pending != null) {
                pending.add(callback);
                return null;
            }
            pending = new ArrayList<>();
            pending.add(callback);
            e_2.d.put(key, pending);
        }

        final Callable<e_3> fetcher = new Callable<e_3>() {
            @Override
            public e_3 call() {
                return e_2.c(key, context, request, style);
            }
        };

        // Hands the result to every callback that waited for the same key
        final j0.a_2<e_3> reply = new j0.a_2<e_3>() {
            @Override
            public void a(e_3 result) {
                ArrayList<j0.a_2<e_3>> pending;
                synchronized (e_2.c) {
                    pending = e_2.d.get(key);
                    if (pending == null) {
                        return;
                    }
                    // The key is removed before the callbacks run, so a later request for the same
                    // key starts a new fetch.
                    e_2.d.remove(key);
                }
                // The callbacks run outside the lock, so a callback that starts another request
                // can take the lock itself.
                for (int i = 0; i < pending.size(); i++) {
                    pending.get(i).a(result);
                }
            }
        };

        g_2.b(executor != null ? executor : e_2.b, fetcher, reply);
        return null;
    }

    static Typeface e(
            final Context context,
            final d_2 request, final a_2 fontCallback, final int style,
            final int timeoutInMillis) {
        final String key = a(request, style);
        Typeface typeface = e_2.a.c(key);
        if (typeface != null) {
            fontCallback.b(new e_3(typeface));
            return typeface;
        }
        // A timeout of -1 means the fetch runs synchronously on the calling thread.
        if (timeoutInMillis == -1) {
            e_3 result = c(key, context, request, style);
            fontCallback.b(result);
            return result.a;
        }
        final Callable<e_3> fetcher = new Callable<e_3>() {
            @Override
            public e_3 call() {
                return e_2.c(key, context, request, style);
            }
        };
        try {
            e_3 result = g_2.c(e_2.b, fetcher, timeoutInMillis);
            fontCallback.b(result);
            return result.a;
        } catch (InterruptedException e) {
            // An interrupted wait is reported to the callback as -3.
            fontCallback.b(new e_3(-3));
            return null;
        }
    }

}
