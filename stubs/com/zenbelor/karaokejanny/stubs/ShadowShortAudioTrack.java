// Stands in for the phone's audio output: write(short[]) is taken as Robolectric's ShadowAudioTrack takes bytes
// (the count written comes back and the playback head advances by the frames written); the rest is Robolectric's.
package com.zenbelor.karaokejanny.stubs;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowShortAudioTrack extends ShadowAudioTrack {
  @Implementation
  protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
    byte[] bytes = new byte[size * 2];
    for (int i = 0; i < size; i++) {
      bytes[2 * i] = (byte) data[offset + i];
      bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
    }
    int written = native_write_byte(bytes, 0, bytes.length, format, blocking);
    return written < 0 ? written : written / 2;
  }
}
