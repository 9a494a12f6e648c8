// Stands in for the phone's media muxer (container writer): the samples of the first audio track go into a
// 16-bit PCM WAV file whose rate and channels come from the track's format; header sizes are filled at stop().
package com.zenbelor.karaokejanny.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class ShadowWavMuxer {
  private RandomAccessFile out;
  private final List<MediaFormat> tracks = new ArrayList<>();
  private int audioTrack = -1;
  private long dataBytes;
  private boolean started;

  @Implementation
  protected void __constructor__(String path, int format) throws IOException {
    if (path == null) throw new IllegalArgumentException("path must not be null");
    out = new RandomAccessFile(path, "rw");
    out.setLength(0);
  }

  @Implementation
  protected int addTrack(MediaFormat format) {
    if (started || out == null) throw new IllegalStateException("Muxer is not initialized.");
    String mime = format.getString(MediaFormat.KEY_MIME);
    if (audioTrack < 0 && mime != null && mime.startsWith("audio/")) audioTrack = tracks.size();
    tracks.add(format);
    return tracks.size() - 1;
  }

  @Implementation
  protected void start() {
    if (started || out == null) throw new IllegalStateException("Can't start due to wrong state.");
    started = true;
    writeHeader();
  }

  @Implementation
  protected void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
    if (!started) throw new IllegalStateException("Can't write, muxer is not started");
    if (trackIndex < 0 || trackIndex >= tracks.size()) throw new IllegalArgumentException("trackIndex is invalid");
    if (trackIndex != audioTrack || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) return;
    byte[] bytes = new byte[info.size];
    ByteBuffer view = buffer.duplicate();
    view.limit(info.offset + info.size).position(info.offset);
    view.get(bytes);
    try {
      out.write(bytes);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    dataBytes += bytes.length;
  }

  @Implementation
  protected void stop() {
    if (!started) throw new IllegalStateException("Can't stop due to wrong state.");
    started = false;
    writeHeader();
    close();
  }

  @Implementation
  protected void release() {
    close();
  }

  @Implementation
  protected void finalize() {
    close();
  }

  private void writeHeader() {
    if (audioTrack < 0) return;
    MediaFormat f = tracks.get(audioTrack);
    try {
      out.seek(0);
      out.write(Wav.header(f.getInteger(MediaFormat.KEY_SAMPLE_RATE), f.getInteger(MediaFormat.KEY_CHANNEL_COUNT), dataBytes));
      out.seek(out.length());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void close() {
    try {
      if (out != null) out.close();
    } catch (IOException ignored) {
      // already closed
    }
    out = null;
  }
}
