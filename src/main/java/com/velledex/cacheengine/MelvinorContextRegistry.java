package com.velledex.cacheengine;

import android.content.Context;

import app.di.EventReceiver;

//
// A registry of MelvinorContext.
//
public enum MelvinorContextRegistry
{
  INSTANCE;

  /**
   * Written without a lock but volatile, so a value stored by setMelvinorContext on one thread is
   * seen by readers on any other.
   */
  public volatile EventReceiver melvinorContext;

  public EventReceiver getMelvinorContext(Context context)
  {
    if (melvinorContext == null) {
      // In the case when the MelvinorContext hasn't been explicitly set, we need to
      // check whether there is a more general Context that we can cast into a
      // MelvinorContext.
      if (context != null && context instanceof EventReceiver) {
        setMelvinorContext((EventReceiver) context);
      }
      else {
        // In other cases, enter a lock and wait briefly until the current melvinorContext is set
        synchronized (this) {
          int count = 0;
          // Waits at most two rounds of about one millisecond each. A notifyAll from
          // setMelvinorContext ends the wait early, and an interrupt only uses up one round.
          while (count < 2 && melvinorContext == null) {
            try {
              wait(1);
            } catch (InterruptedException e) {
            }
            count++;
          }
        }
      }
    }

    // Reached whenever no context was set, the argument was not an EventReceiver and the short
    // wait ran out.
    if (melvinorContext == null) {
      throw new IllegalStateException("MelvinorContext not initialized");
    }

    return melvinorContext;
  }

  public boolean setMelvinorContext(EventReceiver melvinorContext)
  {
    boolean set = false;
    // A null argument is ignored and reported as false, so a context once set is never cleared.
    if (melvinorContext != null) {
      synchronized (this) {
        this.melvinorContext = melvinorContext;
        notifyAll();
        set = true;
      }
    }

    return set;
  }
}
