/*
 * Loads the karaoke_mp3 native library and declares its WAV-encoding entry point, taking paths,
 * kbps and a cancellation callback.
 */
package com.zenbelor.karaokejanny;

public final class NativeMp3 {
    static { System.loadLibrary("karaoke_mp3"); }
    public interface Cancellation { boolean isCancelled(); }

    public static native void encodeWav(String input, String output, int kbps,
            Cancellation cancellation);

    private NativeMp3() {}
}
