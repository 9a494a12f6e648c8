// Stands in for the phone's sound recorder: from start() to stop() it takes what the microphone gives
// (Robolectric's AudioRecord source, see ShadowAudioRecord.setSource) for the time that passed on the clock,
// and writes it as a 16-bit PCM WAV file to the output path.
package com.zenbelor.karaokejanny.stubs;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicRecorder extends ShadowMediaRecorder {
  private long startedAt = -1;

  @Implementation
  @Override
  protected void start() {
    super.start();
    startedAt = SystemClock.uptimeMillis();
  }

  @Implementation
  @Override
  protected void stop() {
    if (startedAt < 0) throw new IllegalStateException("stop called in an invalid state");
    long ms = SystemClock.uptimeMillis() - startedAt;
    startedAt = -1;
    super.stop();
    if (getOutputPath() == null) return;
    int rate = getAudioSamplingRate() > 0 ? getAudioSamplingRate() : 44100;
    int channels = getAudioChannels() > 0 ? getAudioChannels() : 1;
    long samples = rate * ms / 1000 * channels;
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(getOutputPath()))) {
      out.write(Wav.header(rate, channels, samples * 2));
      record(out, rate, channels, samples);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void record(OutputStream out, int rate, int channels, long samples) throws IOException {
    int mask = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
    short[] buf = new short[4096 * channels];
    AudioRecord mic = new AudioRecord(getAudioSource(), rate, mask, AudioFormat.ENCODING_PCM_16BIT, buf.length * 2);
    mic.startRecording();
    try {
      while (samples > 0) {
        int want = (int) Math.min(buf.length, samples);
        int n = mic.read(buf, 0, want);
        if (n <= 0) java.util.Arrays.fill(buf, 0, n = want, (short) 0); // the mic gave nothing: silence
        for (int i = 0; i < n; i++) {
          out.write(buf[i]);
          out.write(buf[i] >> 8);
        }
        samples -= n;
      }
    } finally {
      mic.stop();
      mic.release();
    }
  }
}
