// Stands in for the phone's media extractor (demuxer): a RIFF/WAVE 16-bit PCM source is one audio/raw track read in pieces;
// any other source is left to Robolectric's own ShadowMediaExtractor.
package com.zenbelor.karaokejanny.stubs;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

@Implements(MediaExtractor.class)
public class ShadowWavExtractor extends ShadowMediaExtractor {
  private static final int PIECE = 4096;
  private Wav wav;
  private boolean selected;
  private int pos; // byte offset of the current piece in the data
  private int lastRead; // size of the current piece once read

  @Implementation
  @Override
  protected void setDataSource(String path) {
    if (!open(() -> new FileInputStream(path))) super.setDataSource(path);
  }

  @Implementation
  @Override
  protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
    boolean isFile = "file".equals(uri.getScheme());
    if (!open(() -> isFile ? new FileInputStream(new File(uri.getPath()))
        : context.getContentResolver().openInputStream(uri))) {
      super.setDataSource(context, uri, headers);
    }
  }

  private interface Source {
    InputStream open() throws IOException;
  }

  private boolean open(Source source) {
    try (InputStream in = source.open()) {
      Wav w = in == null ? null : Wav.read(in, true);
      wav = w != null && w.isPcm16() ? w : null;
    } catch (IOException | RuntimeException e) { // unreadable: left to Robolectric's shadow
      wav = null;
    }
    selected = false;
    pos = lastRead = 0;
    return wav != null;
  }

  private boolean atEnd() {
    return pos >= wav.data.length - wav.data.length % wav.frameSize();
  }

  private long timeUs(long bytes) {
    return bytes / wav.frameSize() * 1_000_000L / wav.rate;
  }

  @Implementation
  @Override
  protected int getTrackCount() {
    return wav != null ? 1 : super.getTrackCount();
  }

  @Implementation
  @Override
  protected MediaFormat getTrackFormat(int index) {
    if (wav == null) return super.getTrackFormat(index);
    if (index != 0) throw new ArrayIndexOutOfBoundsException("track " + index + " of 1");
    MediaFormat f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.rate, wav.channels);
    f.setLong(MediaFormat.KEY_DURATION, timeUs(wav.data.length));
    f.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
    return f;
  }

  @Implementation
  @Override
  protected void selectTrack(int index) {
    if (wav == null) {
      super.selectTrack(index);
    } else {
      if (index != 0) throw new ArrayIndexOutOfBoundsException("track " + index + " of 1");
      selected = true;
    }
  }

  @Implementation
  @Override
  protected int readSampleData(ByteBuffer buffer, int offset) {
    if (wav == null) return super.readSampleData(buffer, offset);
    if (!selected || atEnd()) return -1;
    int frame = wav.frameSize();
    int room = buffer.limit() - offset;
    int n = Math.min(Math.min(PIECE, room), wav.data.length - pos) / frame * frame;
    if (n <= 0) throw new IllegalArgumentException("buffer too small for one frame");
    buffer.position(offset);
    buffer.put(wav.data, pos, n);
    buffer.limit(offset + n);
    buffer.position(offset);
    lastRead = n;
    return n;
  }

  @Implementation
  protected long getSampleTime() {
    if (wav == null) return 0;
    return !selected || atEnd() ? -1 : timeUs(pos);
  }

  @Implementation
  protected int getSampleFlags() {
    if (wav == null) return 0;
    return !selected || atEnd() ? -1 : MediaExtractor.SAMPLE_FLAG_SYNC;
  }

  @Implementation
  @Override
  protected boolean advance() {
    if (wav == null) return super.advance();
    if (!selected || atEnd()) return false;
    pos += lastRead > 0 ? lastRead : PIECE / wav.frameSize() * wav.frameSize();
    lastRead = 0;
    return !atEnd();
  }

  @Implementation
  protected void seekTo(long timeUs, int mode) {
    if (wav == null) return;
    long frame = (Math.max(0, timeUs) * wav.rate + 999_999L) / 1_000_000L; // first frame at or after timeUs
    pos = (int) Math.min(frame * wav.frameSize(), wav.data.length);
    lastRead = 0;
  }

  @Implementation
  protected void release() {
    wav = null;
  }
}
