/*
 * Rides whole simulator races through Game.ride, which steers the human racer along the track's
 * headings, and checks the results panel, the saved record and what a win opens. The tests share
 * one game and run in name order, each relying on the one before: a must win track 0, b reads what
 * that win saved, c enters the initials for its best lap and ends on track 0's page, d races track
 * 1 from there, and e checks that later times no better than the record skip the initials.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Simulator races run to their end, the record that follows and the track the win opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

  @BeforeClass
  public static void start() {
    Game.start();
    // FIRE leaves the background for the main menu.
    Game.press(Game.FIRE);
  }

  /** Rides the race to its end; returns the places the HUD showed. */
  private static Set<Integer> rideToTheEnd() {
    Set<Integer> places = new HashSet<>();
    // The condition only records the human's place and always returns false, so ride ends only
    // when the race screen is left, or fails once its 120 s run out.
    Game.ride(() -> {
      places.add(Game.racers()[0].getPlace());
      return false;
    }, 120000);
    // After the race, waits until the results menu is up rather than the background (-1).
    Game.waitFor(() -> Game.state() == Game.MENU && Game.menuId() != -1, 30000);
    return places;
  }

  @Test
  public void a_raceOnTrackZeroToTheEnd() {
    Game.open(0);
    // Row 0 opens SIMULATOR; three DOWNs and FIRE reach START for the open track.
    Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
    Game.waitFor(() -> Game.state() == Game.RACE, 30000);
    // The 30-frame wait: up moves nobody yet.
    Game.hold(Game.UP, 10);
    assertFalse(Game.world().isStarted());
    for (PlayerData racer : Game.racers()) {
      // All four racers still hold startX - 16, the grid spot, after up was held.
      assertEquals(TrackRenderer.startX - 16, racer.getPosition().getX());
    }
    Game.waitFor(() -> Game.world().isStarted(), 5000);
    Set<Integer> places = rideToTheEnd();
    // More than one place seen shows the HUD place changed at least once during the race.
    assertTrue("the position changed during the race: " + places, places.size() > 1);
    assertTrue("the win panel", (Boolean) Game.get(Game.menu(), "_panelShown"));
    assertEquals("won", 1, Game.getInt(Game.menu(), "_place"));
    String[] panel = (String[]) Game.get(Game.menu(), "_panelData");
    assertTrue(Arrays.toString(panel), Arrays.asList("YOU WIN", "GREAT RACE", "FIRST PLACE").contains(panel[0]));
    assertEquals("NEXT TRACK OPEN", panel[1].trim());
  }

  @Test
  public void b_winOpensTheNextTrackWithItsBonus() {
    // After the win, setting 2 is 2 and setting 3 counts one bonus won.
    assertEquals(2, RmsStorage.getSetting2());
    assertEquals("bonuses won", 1, RmsStorage.getSetting3());
    // The panel lists exactly the first simulator bonus, and its first extra line is that bonus's
    // name.
    assertArrayEquals(new int[] {SimulatorData.bonusIds[0]}, (int[]) Game.get(Game.menu(), "_panelIndexes"));
    String[] lines = (String[]) Game.get(Game.menu(), "_panelExtraData");
    assertEquals(SimulatorData.bonusNames[SimulatorData.bonusIds[0]], lines[0]);
  }

  @Test
  public void c_bestLapSavedThroughTheInitialsAndShownOnTheTrackPage() {
    int minutes = Game.getInt(Game.world(), "bestMinutes");
    int seconds = Game.getInt(Game.world(), "bestSeconds");
    // bestMillis holds milliseconds; dividing by 10 gives hundredths, so 450 ms shows as 45.
    int hundredths = Game.getInt(Game.world(), "bestMillis") / 10;
    assertTrue(minutes < 59);
    Game.press(Game.FIRE);
    Game.waitFor(() -> (Boolean) Game.get(Game.menu(), "_panelEnded"), 5000);
    // Menu id 24 is the initials entry, which only opens after a new best time.
    assertEquals("a new best time", 24, Game.menuId());
    // B, then the second slot to C, then the third back from A to Z.
    Game.press(Game.DOWN, Game.RIGHT, Game.DOWN, Game.DOWN, Game.RIGHT, Game.UP, Game.FIRE);
    assertEquals(0, Game.menuId());
    // Reopening SIMULATOR lands on track 0's page; a 1:05.07 lap, for example, must show as "BCZ
    // 1:05.07".
    Game.open(0);
    String[] info = (String[]) Game.get(Game.menu(), "_trackInfo");
    assertEquals(String.format("BCZ %d:%02d.%02d", minutes, seconds, hundredths), info[1]);
  }

  @Test
  public void d_raceOnTrackOneTheOtherWayWithTheBonus() {
    // From track 0's page, RIGHT moves to track 1, which has to be unlocked now.
    Game.press(Game.RIGHT);
    assertFalse("the win opened track 1", (Boolean) Game.get(Game.menu(), "_trackLocked"));
    Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
    Game.waitFor(() -> Game.state() == Game.RACE && Game.world().isStarted(), 30000);
    // Odd tracks are not reversed, so track 1 runs the other way from track 0.
    assertFalse(TrackRenderer.isReversed());
    PlayerData me = Game.racers()[0];
    // Player type 0 and the top speed bonus won on track 0.
    assertEquals(me.speed * 110 / 100 + me.speed / 20, Game.getInt(me, "topSpeed"));
    rideToTheEnd();
    assertTrue((Boolean) Game.get(Game.menu(), "_panelShown"));
    // The results belong to track 1.
    assertEquals(1, Game.getInt(Game.menu(), "_track"));
  }

  @Test
  public void e_anEqualOrWorseTimeGoesStraightToTheMainMenu() {
    Game.press(Game.FIRE);
    Game.waitFor(() -> (Boolean) Game.get(Game.menu(), "_panelEnded"), 5000);
    // A new best time on track 1 opens the initials too; FIRE takes the AAA default so the test
    // ends on the main menu either way.
    if (Game.menuId() == 24) {
      Game.press(Game.FIRE);
    }
    ScoreRecord record = new ScoreRecord();
    // Loads track 0's saved record into the ScoreRecord.
    RmsStorage.readTime(0, record);
    // The host reports lost races: one as fast as the record, one slower.
    Game.menu().setResults(0, 2, record.getMinutes(), record.getSeconds(), record.getHundredths() * 10, 0);
    // A time equal to the record must leave the main menu where it is, with no initials.
    assertEquals(0, Game.menuId());
    // The same holds for a time one second slower.
    Game.menu().setResults(0, 3, record.getMinutes(), record.getSeconds() + 1, 0, 0);
    assertEquals(0, Game.menuId());
    Game.press(Game.FIRE);
    RmsStorage.readTime(0, record);
    // Neither time replaced the record, so the initials entered in c remain.
    assertEquals("BCZ", record.getName());
  }
}
