/*
 * Keeps a game clock that leaves out time the application spent suspended. The run loop sleeps 200
 * ms at a time on its own thread. It treats any sleep that overruns the engine's frame delay as a
 * suspension: it flags paused, wakes waiting callers, and drives the engine through pauseGame and
 * resumeGame. elapsedMillis blocks a late caller until the loop's next notify, then folds any
 * flagged pause into pausedTotal. All state is static, so the last constructed instance's engine
 * applies everywhere.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas implements Runnable {
   private static long pausedTotal = 0L;
   /**
    * Wall time of the previous elapsedMillis call; -1 until the first call, which therefore never
    * waits.
    */
   private static long lastTickMillis = -1L;
   private static Object tickLock = new Object();
   private static GameMidlet engine;
   private static boolean paused = false;

   public GameCanvas2(GameMidlet engine) {
      GameCanvas2.engine = engine;
   }

   public static long elapsedMillis() {
      long now = System.currentTimeMillis();
      // A caller arriving more than one frame delay after its previous tick waits here until the
      // run loop's next notifyAll, which comes about every 200 ms.
      if (!paused && engine != null && lastTickMillis != -1L && now - lastTickMillis > engine.getFrameDelay()) {
         synchronized(tickLock) {
            try {
               tickLock.wait();
            } catch (Exception e) {
            }
         }
      }

      //time spent paused is left out of the game clock
      if (paused) {
         // Example: last tick at 1000 and now 1500 with pausedTotal 0 gives pausedTotal 500, so
         // this call returns 1000.
         pausedTotal += now - lastTickMillis;
         paused = false;
      }

      // Taken after any wait, so the next call measures from when this one returned.
      lastTickMillis = System.currentTimeMillis();
      return now - pausedTotal;
   }

   public final void paint(Graphics g) {
   }

   public final void run() {
      // The outer loop restarts the watch after any Throwable, including an interrupted sleep.
      while (true) {
         try {
            while (true) {
               long start = System.currentTimeMillis();
               Thread.sleep(200L);
               long end = System.currentTimeMillis();
               //a sleep that overran means the application was suspended
               if (end - start > engine.getFrameDelay()) {
                  paused = true;
                  synchronized(tickLock) {
                     tickLock.notifyAll();
                  }

                  Thread.sleep(200L);

                  try {
                     // Engine failures are swallowed so the watch loop keeps running.
                     engine.pauseGame();
                  } catch (Throwable e) {
                  }

                  try {
                     Thread.sleep(200L);
                  } catch (InterruptedException e) {
                  }

                  try {
                     engine.resumeGame();
                  } catch (Throwable e) {
                  }
               } else {
                  // Routine wake-up for any elapsedMillis caller waiting on a late frame.
                  synchronized(tickLock) {
                     tickLock.notifyAll();
                  }
               }
            }
         } catch (Throwable e) {
         }
      }
   }
}
