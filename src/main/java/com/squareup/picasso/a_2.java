package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

abstract class a_2<T> {

    final t_2 a;
    final w b;
    final WeakReference<T> c;
    final boolean d;
    final int e;
    final int f;
    final int g;
    final Drawable h;
    final String i;
    final Object j;

    boolean k;
    boolean l;

    a_2(t_2 a, T o, w b, int e, int f, int g, Drawable h, String i, Object j, boolean d) {
        this.a = a;
        this.b = b;
        // The target is held weakly through a_3, registered with a.k, so this object does not keep
        // the target alive.
        this.c = o == null ? null : new a_3<>(this, o, a.k);
        this.e = e;
        this.f = f;
        this.d = d;
        this.g = g;
        this.h = h;
        this.i = i;
        // Defaults to this, so h() never returns null.
        this.j = j == null ? this : j;
    }

    abstract void a(Bitmap bitmap, t_2.e_2 origin);

    abstract void a(Exception exception);

    void a() {
        // Once set, l is never cleared in this class.
        l = true;
    }

    String b() {
        return i;
    }

    int c() {
        return e;
    }

    int d() {
        return f;
    }

    t_2 e() {
        return a;
    }

    t_2.f_2 f() {
        return b.t;
    }

    w g() {
        return b;
    }

    Object h() {
        return j;
    }

    T i() {
        WeakReference<T> c = this.c;
        // Null when no target was given or the target has been collected.
        return c == null ? null : c.get();
    }

    boolean j() {
        return l;
    }

    boolean k() {
        return k;
    }

    static class a_3<M> extends WeakReference<M> {
        // Keeps a strong reference back to the owning a_2.
        final a_2 a;

        /**
         * When the target is collected, this reference is enqueued and still leads back to its
         * a_2.
         */
        a_3(a_2 a, M o, ReferenceQueue<? super M> queue) {
            super(o, queue);
            this.a = a;
        }
    }
}
