package com.g5e;

import java.util.concurrent.ConcurrentLinkedQueue;

/** A queue of work that the engine runs on its main thread through dispatchMainPump. */
public class KDDispatchQueue implements Runnable {
  /**
   * Any thread may enqueue; only the engine's main thread drains it.
   */
  private final ConcurrentLinkedQueue<Runnable> m_Queue = new ConcurrentLinkedQueue<Runnable>();

  void enqueue(Runnable work) {
    m_Queue.add(work);
  }

  /** Runs the work queued so far; work queued meanwhile waits for the next run. */
  @Override
  public void run() {
    // The count is read once, so work that enqueues more work cannot keep this loop going. Each
    // poll finds an item as long as only one thread runs the queue.
    for (int n = m_Queue.size(); n > 0; --n) {
      m_Queue.poll().run();
    }
  }

  /**
   * Work that calls back into the engine with the context and callback it was created with.
   */
  static class NativeWorkItem implements Runnable {
    private final long m_Context;
    private final long m_Callback;

    private NativeWorkItem(long context, long callback) {
      m_Context = context;
      m_Callback = callback;
    }

    static NativeWorkItem create(long context, long callback) {
      return new NativeWorkItem(context, callback);
    }

    @Override
    public void run() {
      kdDispatchNative(m_Context, m_Callback);
    }

    private static native void kdDispatchNative(long context, long callback);
  }
}
