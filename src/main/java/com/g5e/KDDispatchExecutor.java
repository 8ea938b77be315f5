package com.g5e;

import android.os.Process;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/** A dispatch executor whose threads run at the given Java priority, and background ones at Android's background priority too. */
class KDDispatchExecutor extends ScheduledThreadPoolExecutor {
  KDDispatchExecutor(final int priority, final boolean background) {
    super(Runtime.getRuntime().availableProcessors(), work -> {
      Thread thread = new Thread(() -> {
        if (background) {
          // Set inside the thread's own body, because Process.setThreadPriority with no thread id
          // changes only the calling thread.
          Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }
        work.run();
      });
      thread.setPriority(priority);
      // Daemon threads never keep the process from exiting.
      thread.setDaemon(true);
      return thread;
    });
  }
}
