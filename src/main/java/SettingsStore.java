import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music and vibration switches, 0 meaning on, as RMS settings 0 and 1 and the menu pages hold
 * them. Music plays through javax.microedition.media; where the host has no sound device the player
 * throws, and the game goes on silent.
 */
public final class SettingsStore {

  public static int vibrationMode = RmsStorage.getSetting1();

  private static int music = RmsStorage.getSetting0();

  // 0 the menu tune, 1 the race tune, -1 none yet.
  private static int soundState = -1;

  private static final String[] tunes = {"/menu.mid", "/race.mid"};

  private static Player player = null;

  private static int playing = -1;

  /**
   * Switches the music (0 on) and plays the tune of the given state.
   */
  public static final void setMusic(int value, int state) {
    music = value;
    setSoundState(state);
  }

  public static final void setSoundState(int state) {
    soundState = state;
    update();
  }

  /**
   * Plays the tune of the current state while music is on, and stops it otherwise.
   */
  public static final void update() {
    if (music != 0 || soundState < 0) {
      stopSound();
      return;
    }
    if (playing == soundState) {
      return;
    }
    stopSound();
    try {
      player = Manager.createPlayer(Resources.class.getResourceAsStream(tunes[soundState]), "audio/midi");
      player.setLoopCount(-1);
      player.start();
      playing = soundState;
    } catch (Exception ex) {
      System.out.println("no music: " + ex);
      stopSound();
    }
  }

  public static final void stopSound() {
    if (player != null) {
      player.close();
      player = null;
    }
    playing = -1;
  }
}
