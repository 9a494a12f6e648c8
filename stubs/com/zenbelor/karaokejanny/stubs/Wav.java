// Helper for the media stand-ins: the phone's PCM audio, kept as RIFF/WAVE files (read and written here).
package com.zenbelor.karaokejanny.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class Wav {
  int format, channels, rate, bits;
  long dataSize = -1;
  byte[] data;

  boolean isPcm16() {
    return (format == 1 || format == 0xFFFE) && bits == 16 && channels > 0 && rate > 0;
  }

  int frameSize() {
    return channels * bits / 8;
  }

  long durationUs() {
    return dataSize / frameSize() * 1_000_000L / rate;
  }

  /** Reads a RIFF/WAVE stream (chunks in any order); null if it is not one with "fmt " and "data". */
  static Wav read(InputStream in, boolean keepData) throws IOException {
    byte[] h = new byte[12];
    if (in.readNBytes(h, 0, 12) < 12 || !tag(h, 0, "RIFF") || !tag(h, 8, "WAVE")) return null;
    Wav w = new Wav();
    boolean fmt = false;
    byte[] c = new byte[8];
    while (!(fmt && w.dataSize >= 0) && in.readNBytes(c, 0, 8) == 8) {
      long size = le(c, 4, 4);
      if (tag(c, 0, "fmt ") && size >= 16) {
        byte[] f = in.readNBytes((int) size);
        if (f.length < 16) return null;
        w.format = (int) le(f, 0, 2);
        w.channels = (int) le(f, 2, 2);
        w.rate = (int) le(f, 4, 4);
        w.bits = (int) le(f, 14, 2);
        fmt = true;
      } else if (tag(c, 0, "data")) {
        // A streamed file may leave the size unset: then the data runs to the end.
        long want = size == 0 || size == 0xFFFFFFFFL ? Long.MAX_VALUE : size;
        if (keepData) {
          ByteArrayOutputStream b = new ByteArrayOutputStream();
          w.dataSize = copy(in, b, want);
          w.data = b.toByteArray();
        } else {
          w.dataSize = copy(in, null, want);
        }
      } else {
        copy(in, null, size);
      }
      if ((size & 1) == 1) in.read();
    }
    return fmt && w.dataSize >= 0 ? w : null;
  }

  private static long copy(InputStream in, ByteArrayOutputStream out, long n) throws IOException {
    byte[] buf = new byte[8192];
    long done = 0;
    int r;
    while (done < n && (r = in.read(buf, 0, (int) Math.min(buf.length, n - done))) > 0) {
      if (out != null) out.write(buf, 0, r);
      done += r;
    }
    return done;
  }

  /** The 44-byte header of a 16-bit PCM WAV file holding dataBytes of samples. */
  static byte[] header(int rate, int channels, long dataBytes) {
    byte[] h = new byte[44];
    put(h, 0, "RIFF");
    put(h, 4, 36 + dataBytes, 4);
    put(h, 8, "WAVEfmt ");
    put(h, 16, 16, 4);
    put(h, 20, 1, 2);
    put(h, 22, channels, 2);
    put(h, 24, rate, 4);
    put(h, 28, (long) rate * channels * 2, 4);
    put(h, 32, channels * 2, 2);
    put(h, 34, 16, 2);
    put(h, 36, "data");
    put(h, 40, dataBytes, 4);
    return h;
  }

  private static boolean tag(byte[] b, int at, String s) {
    for (int i = 0; i < 4; i++) if (b[at + i] != s.charAt(i)) return false;
    return true;
  }

  private static long le(byte[] b, int at, int n) {
    long v = 0;
    for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[at + i] & 0xFF);
    return v;
  }

  private static void put(byte[] b, int at, String s) {
    for (int i = 0; i < s.length(); i++) b[at + i] = (byte) s.charAt(i);
  }

  private static void put(byte[] b, int at, long v, int n) {
    for (int i = 0; i < n; i++) b[at + i] = (byte) (v >> (8 * i));
  }
}
