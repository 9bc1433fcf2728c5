import javax.microedition.media.Manager;
import javax.microedition.media.control.ToneControl;

/**
 * Short tones for game events, played only while sound is on.
 */
public class SoundPlayer {
  /**
   * Sounds note semitones above middle C for duration ms. Device errors are swallowed so a
   * missing sound device never stops the game.
   */
  public void play(int note, int duration) {
    try {
      if (BoxItMidlet.soundOn)
        Manager.playTone(ToneControl.C4 + note, duration, 100); 
    } catch (Exception ex) {}
  }
}
