package com.g5e;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** An HTTP download of src into dest on a background thread; it is found by dest while it runs. */
public class KDNativeDownload implements Runnable {
  /**
   * One entry per dest. Shared by the download threads and callers of query, so every access holds
   * its lock.
   */
  private static final Map<String, KDNativeDownload> s_Running = new HashMap<String, KDNativeDownload>();

  private final KDNativeContext m_Native;
  private final String m_Src;
  private final String m_Dest;
  private final boolean m_Reset;

  private KDNativeDownload(KDNativeContext nc, String src, String dest, boolean reset) {
    m_Native = nc;
    m_Src = src;
    m_Dest = dest;
    m_Reset = reset;
  }

  /** Starts the download; unless reset, a partial dest is resumed from where it ends. */
  static KDNativeDownload create(KDNativeContext nc, String src, String dest, boolean reset) {
    KDNativeDownload download = new KDNativeDownload(nc, src, dest, reset);
    synchronized (s_Running) {
      // Entered before the thread starts, so query sees it at once and the removal in run always
      // comes after it.
      s_Running.put(dest, download);
    }
    new Thread(download, "KDNativeDownload").start();
    return download;
  }

  /** The running download into dest, or null once it has ended. */
  static KDNativeDownload query(KDNativeContext nc, String dest) {
    synchronized (s_Running) {
      return s_Running.get(dest);
    }
  }

  @Override
  public void run() {
    // Held for the whole transfer and released in finally on every outcome.
    Object operation = m_Native.beginOperation("KDNativeDownload");
    try {
      File file = new File(m_Dest);
      // Resumes from the bytes already on disk. A missing file has length 0, so no Range is sent.
      // For example, 1000 bytes on disk gives "Range: bytes=1000-".
      long offset = m_Reset ? 0 : file.length();
      HttpURLConnection connection = (HttpURLConnection) new URL(m_Src).openConnection();
      if (offset > 0) {
        connection.setRequestProperty("Range", "bytes=" + offset + "-");
      }
      int code = connection.getResponseCode();
      // Any other status leaves dest as it is.
      if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
        // A server that ignores the range sends the whole file, which replaces the partial one.
        try (InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file, code == HttpURLConnection.HTTP_PARTIAL)) {
          byte[] buffer = new byte[65536];
          for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
          }
        }
      }
      connection.disconnect();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Removed whether the download succeeded or failed, so query returns null afterwards either
      // way.
      synchronized (s_Running) {
        s_Running.remove(m_Dest);
      }
      m_Native.endOperation(operation);
    }
  }
}
