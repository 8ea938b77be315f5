/*
 * play runs on the UI thread. It opens the asset through the native context, prepares a
 * MediaPlayer synchronously, adds this view to the main layout and starts playback. surfaceCreated
 * hands the holder to the player once the view's surface exists. onCompletion releases the player,
 * removes the view and tells the engine. A failure to open or prepare takes the same path without
 * the view ever being added.
 */
package com.g5e;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/** Plays a video asset in the main layout; at its end the window leaves and the engine is told. */
public class KDNativeVideoWindow extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {
  private final KDNativeContext m_Native;
  private final KDNativeActivity m_Activity;
  private final long m_Context;
  private MediaPlayer m_Player;

  KDNativeVideoWindow(KDNativeContext nc, long context) {
    super(nc.getActivity());
    m_Native = nc;
    m_Activity = (KDNativeActivity) nc.getActivity();
    m_Context = context;
    getHolder().addCallback(this);
  }

  public void play(final String path) {
    m_Activity.runOnUiThread(() -> {
      m_Player = new MediaPlayer();
      m_Player.setOnCompletionListener(this);
      try (AssetFileDescriptor afd = m_Native.openAssetFd(path)) {
        m_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        m_Player.prepare();
      } catch (IOException e) {
        e.printStackTrace();
        // The view has not been added yet, so removeView has nothing to remove, yet the engine
        // still hears that the video is done.
        onCompletion(m_Player);
        return;
      }
      m_Activity.mainLayout.addView(this);
      m_Player.start();
    });
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    mp.release();
    m_Activity.mainLayout.removeView(this);
    kdVideoDoneNative(m_Context);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // Runs only after addView. m_Player is set by then, because play assigns it before adding the
    // view.
    m_Player.setDisplay(holder);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
  }

  private native void kdVideoDoneNative(long context);
}
