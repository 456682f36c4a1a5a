package com.oe.luckysdk.utils;

import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps listeners in insertion order; every method holds both the monitor and the busy flag while
 * touching the list, and a broadcast calls the listeners of a copy taken under both.
 */
public class BaseListenerList<Lsnr> {
    protected LinkedList<Lsnr> listeners = new LinkedList<>();
    // Spin flag guarding the listener list while it is being modified or traversed.
    protected AtomicBoolean busy = new AtomicBoolean(false);

    public interface Callback<Lsnr> {
        void onEvent(Lsnr l);
    }

    public static class Filter<Lsnr> {
        public boolean matches(Lsnr l) {
            // The default filter rejects every listener, so a broadcast with an unoverridden
            // Filter delivers nothing.
            return false;
        }
    }

    public synchronized void addLsnr(Lsnr l) {
        while (!busy.compareAndSet(false, true)) ;
        try {
            // Null is ignored, and a listener already present by equals is not added twice.
            if (l != null && !listeners.contains(l)) {
                listeners.add(l);
            }
        } finally {
            busy.set(false);
        }
    }

    public synchronized void clear() {
        while (!busy.compareAndSet(false, true)) ;
        try {
            listeners.clear();
        } finally {
            busy.set(false);
        }
    }

    public synchronized void remLsnr(Lsnr l) {
        while (!busy.compareAndSet(false, true)) ;
        try {
            // Removing an absent listener leaves the list unchanged.
            listeners.remove(l);
        } finally {
            busy.set(false);
        }
    }


    public synchronized void broadcast(Callback<Lsnr> c) {
        while (!busy.compareAndSet(false, true)) ;
        // Callbacks run over a copy with the flag released, so a listener may add or remove
        // listeners, itself included, from inside its callback.
        LinkedList<Lsnr> listeners = new LinkedList<>(this.listeners);
        busy.set(false);
        try {
            for (int i = 0; i < listeners.size(); i++) {
                // A throwing listener is logged and skipped, so later listeners still receive the
                // event.
                try {
                    c.onEvent(listeners.get(i));
                } catch (Throwable t) {
                    Log.w("BaseListenerList", "BaseListenerList broadcast caught exception: " + t);
                    t.printStackTrace();
                }
            }
        } finally {
            busy.set(false);
        }
    }

    public synchronized void broadcast(Callback<Lsnr> c, Filter<Lsnr> f) {
        while (!busy.compareAndSet(false, true)) ;
        LinkedList<Lsnr> listeners = new LinkedList<>(this.listeners);
        busy.set(false);
        try {
            for (int i = 0; i < listeners.size(); i++) {
                try {
                    Lsnr l = listeners.get(i);
                    if (f.matches(l)) {
                        c.onEvent(l);
                    }
                } catch (Throwable t) {
                    Log.w("BaseListenerList", "BaseListenerList broadcast caught exception: " + t);
                    t.printStackTrace();
                }
            }
        } finally {
            busy.set(false);
        }
    }
}
