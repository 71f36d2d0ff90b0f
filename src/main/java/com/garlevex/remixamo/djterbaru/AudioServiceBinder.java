package com.garlevex.remixamo.djterbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so that a client holding the
 * binder does not keep a destroyed service alive.
 */
public class AudioServiceBinder<T> extends Binder {
   /**
    * get() returns null once the service has been collected, so a client checks before use.
    */
   public final WeakReference<T> serviceRef;

   public AudioServiceBinder(T service) {
      this.serviceRef = new WeakReference<T>(service);
   }
}
