package com.garlevex.remixamo.djterbaru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique numbers for this process, such as the request codes of pending intents.
 */
public final class IdGenerator {
   private static final AtomicInteger last = new AtomicInteger();

   private IdGenerator() {
   }

   public static int next() {
      // The first value is 1; numbering starts again with each process.
      return last.incrementAndGet();
   }
}
