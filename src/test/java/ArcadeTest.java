import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Arcade races: pickups, the item aimed at a rival, the score and its record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {

  @BeforeClass
  public static void start() {
    Game.start();
    Game.press(Game.FIRE);
    // Arcade track 0 opens behind simulator track 0: the host reports a simulator win there.
    Game.menu().setResults(0, 1, 1, 0, 0, 0);
    Game.press(Game.FIRE);
    Game.waitFor(() -> (Boolean) Game.get(Game.menu(), "_panelEnded"), 5000);
    Game.press(Game.FIRE);
    assertEquals(0, Game.menuId());
    Game.startRace(1, 0);
  }

  private static PlayerData me() {
    return Game.racers()[0];
  }

  /** A free pickup of the given colour, or of another colour when color is -1; null if none. */
  private static SimulatorData pickup(int color) {
    for (SimulatorData[] row : (SimulatorData[][]) Game.get(TrackRenderer.class, "trackCells")) {
      for (SimulatorData cell : row) {
        if (cell != null && !cell.isBusy() && (color < 0 ? cell.getColor() != 2 : cell.getColor() == color)) {
          return cell;
        }
      }
    }
    return null;
  }

  /**
   * Pauses the race and puts the human on a free pickup's sub-cell. Pickups lie on random cells:
   * where none is free the track is loaded again, as the game does, which lays them anew.
   */
  private static SimulatorData rideOnto(int color) {
    Game.press(Game.SOFT);
    Game.waitFor(() -> Game.state() == Game.PAUSE, 2000);
    while (pickup(color) == null) {
      TrackRenderer.loadTrack(0);
    }
    SimulatorData pickup = pickup(color);
    me().place(Game.getInt(pickup, "col") * 16 - 8, Game.getInt(pickup, "row") * 16 - 8);
    Game.sleep(600);
    Game.press(Game.FIRE);
    return pickup;
  }

  @Test
  public void a_aPickupTakenRaisesTheScore() {
    int score = me().getScore();
    SimulatorData pickup = rideOnto(-1);
    Game.waitFor(() -> me().getScore() > score, 3000);
    assertEquals(score + SimulatorData.POINTS, me().getScore());
    assertSame("the human holds it", pickup, me().getItem());
    assertTrue("busy until it comes back", pickup.isBusy());
  }

  @Test
  public void b_theNearestRivalIsMarkedAndTheItemActsOnIt() {
    SimulatorData pickup = rideOnto(2);
    Game.waitFor(() -> me().getItem() == pickup && Game.world().getRival() != null, 3000);
    PlayerData rival = Game.world().getRival();
    for (PlayerData other : Game.racers()) {
      if (other != me()) {
        assertTrue("the nearest", Vector2.distanceSquared(me().getPoint().getX(), me().getPoint().getY(), other.getPoint())
            >= Vector2.distanceSquared(me().getPoint().getX(), me().getPoint().getY(), rival.getPoint()));
      }
    }
    assertTrue("marked", (Boolean) Game.get(rival, "targeted"));
    // The held item shows at the HUD point.
    Image image = Image.createImage(128, 160);
    Game.world().paint(image.getGraphics());
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, Game.getInt(SimulatorData.class, "originX"), Game.getInt(SimulatorData.class, "originY"), 1, 1);
    assertEquals(0xFF00FF, pixel[0] & 0xFFFFFF);
    Game.press(Game.FIRE);
    assertTrue("the shot spins it", rival.isSpinning());
    assertFalse((Boolean) Game.get(rival, "targeted"));
    assertNull(me().getItem());
  }

  @Test
  public void c_theResultsShowTheScoreAndABetterScoreIsKept() {
    Game.press(Game.SOFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
    Game.waitFor(() -> Game.state() == Game.MENU && Game.menuId() != -1, 30000);
    String[] panel = (String[]) Game.get(Game.menu(), "_panelData");
    assertEquals("SCORE: 0 POINTS", panel[0]);
    Game.press(Game.FIRE);
    assertEquals("no record", 0, Game.menuId());

    // The host reports an arcade race that scored more than the track's best (100 at first).
    Game.menu().setResults(0, 2, 0, 40, 0, 150);
    panel = (String[]) Game.get(Game.menu(), "_panelData");
    assertEquals("SCORE: 150 POINTS", panel[0]);
    Game.press(Game.FIRE);
    Game.waitFor(() -> (Boolean) Game.get(Game.menu(), "_panelEnded"), 5000);
    assertEquals(24, Game.menuId());
    Game.press(Game.DOWN, Game.FIRE);
    Game.open(1);
    assertEquals("BAA 150", ((String[]) Game.get(Game.menu(), "_trackInfo"))[1]);
    assertNotNull(Game.get(Game.menu(), "_trackImage"));
  }
}
