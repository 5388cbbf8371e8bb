/*
 * Checks the pause menu from inside one simulator race on track 0 that start sets up. The tests
 * share that race and run in name order. Rows are reached by counting DOWNs from CONTINUE on row
 * 0: RESTART is row 1, then music, bonus and sound on rows 2 to 4, and quitting the race on row 5.
 * d ends the race, so e runs in the menu and checks the one-row pause menu that pausing the MIDlet
 * itself opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The pause menu in the race and in the menu, and the switches it holds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

  @BeforeClass
  public static void start() {
    Game.start();
    // FIRE leaves the background for the main menu; startRace then waits until the race is
    // running.
    Game.press(Game.FIRE);
    Game.startRace(0, 0);
  }

  private static PauseMenu pauseMenu() {
    return (PauseMenu) Game.get(Game.screen, "pauseMenu");
  }

  private static void pause() {
    Game.press(Game.SOFT);
    // Only waits for the state to change; callers still need the box to finish growing before
    // their keys count.
    Game.waitFor(() -> Game.state() == Game.PAUSE, 2000);
    // Keys act once the box has grown.
    Game.sleep(600);
  }

  @Test
  public void a_aSoftKeyOpensSixRowsAndContinueGoesBackWhereItWas() {
    // SettingsStore.soundState is 1 for the race tune; d checks it goes back to 0 in the menu.
    assertEquals("the race tune", 1, Game.getInt(SettingsStore.class, "soundState"));
    // Gets the racers moving, so the still position checked below shows a pause and not a race
    // that had not yet started.
    Game.hold(Game.UP, 20);
    // The key is sent directly, not through press, so boxWidth is read as soon as the state
    // changes, before the box has grown.
    Game.screen.keyPressed(Game.SOFT);
    Game.waitFor(() -> Game.state() == Game.PAUSE, 2000);
    Game.screen.keyReleased(Game.SOFT);
    int width = Game.getInt(pauseMenu(), "boxWidth");
    Game.sleep(600);
    assertTrue("the box grows", Game.getInt(pauseMenu(), "boxWidth") > width);
    assertEquals(6, Game.getInt(pauseMenu(), "itemCount"));
    int time = Game.raceTime();
    int x = Game.racers()[1].getPosition().getX();
    Game.sleep(500);
    // Racer 1 is a rival, moved by the race and not by keys, so an x unchanged over 500 ms shows
    // the race is held.
    assertEquals(x, Game.racers()[1].getPosition().getX());
    Game.press(Game.FIRE);
    assertEquals(Game.RACE, Game.state());
    // About half a second of race after CONTINUE, none of the second spent in the pause menu.
    assertTrue(Game.raceTime() - time < 900);
  }

  @Test
  public void b_restartPutsTheRaceBackOnTheGrid() {
    Game.hold(Game.UP, 20);
    pause();
    // One DOWN from CONTINUE reaches RESTART on row 1.
    Game.press(Game.DOWN, Game.FIRE);
    assertEquals(Game.RACE, Game.state());
    assertFalse(Game.world().isStarted());
    for (PlayerData racer : Game.racers()) {
      // startX - 16 is the grid spot every racer gets, one 16-pixel sub-cell behind the line, so
      // after RESTART each racer is back there on lap 1 with the timer at zero.
      assertEquals(TrackRenderer.startX - 16, racer.getPosition().getX());
      assertEquals(1, racer.getLap());
    }
    assertEquals(0, Game.getInt(Game.world(), "lapSeconds"));
  }

  @Test
  public void c_musicBonusAndSoundSwitchWithFire() {
    pause();
    // Two DOWNs reach the music row; the first FIRE leaves music at 1 in all three copies and the
    // second FIRE sets them to 0.
    Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
    assertEquals(1, MenuScreen.getMusic());
    assertEquals(1, Game.getInt(SettingsStore.class, "music"));
    assertEquals(1, RmsStorage.getSetting0());
    Game.press(Game.FIRE);
    assertEquals(0, Game.getInt(SettingsStore.class, "music"));
    assertEquals(0, RmsStorage.getSetting0());
    // Row 3 turns the bonus off for PlayerData and records it as 1 in MenuScreen; the next FIRE
    // turns it back on.
    Game.press(Game.DOWN, Game.FIRE);
    assertFalse(PlayerData.bonusEnabled);
    assertEquals(1, MenuScreen.getBonus());
    Game.press(Game.FIRE);
    assertTrue(PlayerData.bonusEnabled);
    Game.press(Game.DOWN, Game.FIRE);
    assertFalse(TrackRenderer.soundEnabled);
    Game.press(Game.FIRE);
    assertTrue(TrackRenderer.soundEnabled);
    // Four UPs from the sound row on row 4 get back to CONTINUE.
    Game.press(Game.UP, Game.UP, Game.UP, Game.UP, Game.FIRE);
    assertEquals(Game.RACE, Game.state());
  }

  @Test
  public void d_quitRaceShowsTheResultsAsFourthThenTheMainMenu() {
    pause();
    // Five DOWNs reach the row that quits the race.
    Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
    Game.waitFor(() -> Game.state() == Game.MENU && Game.menuId() != -1, 30000);
    // A quit race is reported as fourth place with 99 minutes, and its results panel is on screen.
    assertEquals(4, Game.getInt(Game.menu(), "_place"));
    assertEquals(99, Game.getInt(Game.menu(), "_minutes"));
    assertTrue((Boolean) Game.get(Game.menu(), "_panelShown"));
    assertEquals("the menu tune", 0, Game.getInt(SettingsStore.class, "soundState"));
    Game.press(Game.FIRE);
    assertEquals(0, Game.menuId());
  }

  @Test
  public void e_pausingTheMidletInTheMenuOpensOneRow() {
    // pauseApp is called through MIDletBridge in the same way the emulator calls it when it pauses
    // the MIDlet.
    GameMIDlet midlet = (GameMIDlet) Game.get(Game.screen, "midlet");
    MIDletBridge.getMIDletAccess(midlet).pauseApp();
    assertEquals(Game.PAUSE, Game.state());
    assertEquals(1, Game.getInt(pauseMenu(), "itemCount"));
    Game.sleep(600);
    // Waits for the box to grow first, then FIRE on the one row returns to the main menu.
    Game.press(Game.FIRE);
    Game.waitFor(() -> Game.state() == Game.MENU, 5000);
    assertEquals(0, Game.menuId());
  }
}
