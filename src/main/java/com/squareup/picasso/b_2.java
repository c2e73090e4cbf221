package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

class b_2 extends y {
    // Length of the "file:///android_asset/" prefix
    private static final int d = 22;

    private final Context a;
    private final Object b = new Object();
    private AssetManager c;

    b_2(Context a) {
        this.a = a;
    }

    static String c(w data) {
        return data.d.toString().substring(d);
    }

    @Override
    public boolean a(w data) {
        Uri uri = data.d;
        return "file".equals(uri.getScheme()) && !uri.getPathSegments().isEmpty()
                && "android_asset".equals(uri.getPathSegments().get(0));
    }

    @Override
    public y.a_2 a(w data, int i) {
        try {
            // The AssetManager is fetched once, lazily, under lock b.
            if (c == null) {
                synchronized (b) {
                    if (c == null) {
                        c = a.getAssets();
                    }
                }
            }
            g.s s = g.l.a(c.open(c(data)));
            return new y.a_2(s, t_2.e_2.DISK);
        } catch (Throwable throwable) {
            // Any Throwable, including an IOException from open, is rethrown unchanged rather than
            // wrapped.
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception pass without a throws clause. The
        // method never returns.
        throw (T) thrown;
    }
}
