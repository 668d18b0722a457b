package com.mivorio.dev640835.app641925;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned from onBind by AudioService and AudioCacheService. It holds its service weakly,
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class AudioCacheBinder<T> extends Binder {
    public final WeakReference<T> service;

    public AudioCacheBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
