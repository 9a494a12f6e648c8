// Stands in for the phone's media player: Robolectric's ShadowMediaPlayer, given for every source a MediaInfo
// whose duration comes from the WAV file's own header (other readable sources get the default MediaInfo).
package com.zenbelor.karaokejanny.stubs;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaPlayer.class)
public class ShadowWavPlayer extends ShadowMediaPlayer {
  // Robolectric clears the provider after each test, so it is put back whenever a player is made.
  @Implementation(minSdk = 34)
  @Override
  protected void __constructor__(Context context, int sessionId) {
    setMediaInfoProvider(ShadowWavPlayer::mediaInfo);
    super.__constructor__(context, sessionId);
  }

  static MediaInfo mediaInfo(DataSource source) {
    String name = ReflectionHelpers.getField(source, "dataSource");
    try (InputStream in = name.contains("://")
        ? RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(name))
        : new FileInputStream(name)) {
      Wav wav = Wav.read(in, false);
      return wav == null || wav.frameSize() <= 0 || wav.rate <= 0 ? new MediaInfo()
          : new MediaInfo((int) (wav.durationUs() / 1000), 0);
    } catch (IOException | RuntimeException e) {
      return null; // nothing there to play: Robolectric refuses the source
    }
  }
}
