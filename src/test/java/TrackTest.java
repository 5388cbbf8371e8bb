/*
 * Checks the track data, the track pages of the menu and the race screen. a loads every track
 * straight through TrackRenderer's static state and then reloads track 0 for the tests that
 * follow. b opens the main menu and pages through the tracks, and c starts a race from page 0. c
 * paints the race into a 128x160 offscreen image and counts pixels of given colours to see whether
 * the HUD and the map are drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The track data, the track pages of the menu and the race screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackTest {

  @BeforeClass
  public static void start() {
    Game.start();
  }

  @Test
  public void a_everyCircuitClosesWithTheStartWhereTheRacersStand() throws Exception {
    // Each load overwrites TrackRenderer's static grid and distances, so every check below reads
    // the track just loaded.
    for (int track = 0; track < TrackRenderer.getTrackCount(); track++) {
      final int t = track;
      // computeDistances walks the loop until it is back at the start: a loop that does not close
      // never ends or runs off the grid.
      Thread load = new Thread(() -> TrackRenderer.loadTrack(t));
      load.start();
      load.join(5000);
      // A thread still alive after the 5 s join means the load never finished.
      assertFalse("track " + t + " does not close", load.isAlive());
      int cells = 0;
      for (int[] row : TrackRenderer.cellGrid) {
        for (int type : row) {
          // Counts the grid cells whose type is 0 to 8.
          cells += type >= 0 && type <= 8 ? 1 : 0;
        }
      }
      int last = 0;
      for (int[] row : TrackRenderer.distanceField) {
        for (int distance : row) {
          // last ends up as the largest distance anywhere in the field.
          last = Math.max(last, distance);
        }
      }
      // The loop has to number every counted cell once, so a loop through 20 such cells must reach
      // a largest distance of exactly 20.
      assertEquals("track " + t + " leaves cells off its loop", cells, last);
      // Even-numbered tracks are the reversed ones.
      assertEquals(TrackRenderer.isReversed(), t % 2 == 0);
      // The racers' grid: one sub-cell behind the line (sub-column 3 of the start cell), rows 2-5.
      int x = TrackRenderer.startX + (TrackRenderer.isReversed() ? -16 : 16);
      // Checks the four grid rows at y = 16, 32, 48 and 64.
      for (int y = 16; y <= 64; y += 16) {
        assertEquals("track " + t, 1, Game.world().distanceAt(x, y));
        assertEquals("track " + t + " grid on the road", 1, Game.world().cellDirection(x, y));
        // cellRow and cellColumn give sub-cell indexes; dividing by 8 turns them into the grid
        // cell, which has to be the start cell, type 8.
        assertEquals("track " + t + " start cell", 8,
            TrackRenderer.cellGrid[Game.world().cellRow(y) / 8][Game.world().cellColumn(x) / 8]);
      }
      // The line sits in sub-column 3 of its cell.
      assertEquals(3, Game.world().cellColumn(TrackRenderer.startX) % 8);
    }
    // Brings back track 0, so the race started in c has static data matching the map it draws.
    TrackRenderer.loadTrack(0);
  }

  @Test
  public void b_trackPagesShowMapNameRecordAndLock() {
    // FIRE leaves the background; row 0 then opens the track pages on track 0.
    Game.press(Game.FIRE);
    Game.open(0);
    String[] info = (String[]) Game.get(Game.menu(), "_trackInfo");
    assertEquals("HARBOUR", info[0]);
    // With no time saved yet, the record shows as "aaa 59:59.99", the same line RestartTest's
    // first run reports.
    assertEquals("aaa 59:59.99", info[1]);
    assertFalse((Boolean) Game.get(Game.menu(), "_trackLocked"));
    Image map = (Image) Game.get(Game.menu(), "_trackImage");
    int[] argb = new int[map.getWidth() * map.getHeight()];
    map.getRGB(argb, 0, map.getWidth(), 0, 0, map.getWidth(), map.getHeight());
    // The pixel at (1, 1) has to be fully transparent.
    assertEquals("transparent around the loop", 0, argb[map.getWidth() + 1] >>> 24);
    boolean line = false;
    for (int pixel : argb) {
      // The loop is drawn in fully opaque pixels of this one colour.
      line |= (pixel & 0xFFFFFF) == 0xFF9600 && pixel >>> 24 == 0xFF;
    }
    assertTrue("the loop in lines", line);
    for (int page = 1; page < 10; page++) {
      Game.press(Game.RIGHT);
      assertEquals(page, Game.page());
      // info was fetched once before the loop, so the menu has to rewrite that same array on each
      // page for the name to match.
      assertEquals(TrackRenderer.getTrackName(page), info[0]);
      assertTrue("track " + page + " locked", (Boolean) Game.get(Game.menu(), "_trackLocked"));
    }
    assertEquals("HARBOUR REV", TrackRenderer.getTrackName(1));
    Game.press(Game.RIGHT);
    // RIGHT on page 9 keeps it, so there are ten track pages.
    assertEquals(9, Game.page());
    for (int page = 9; page > 0; page--) {
      Game.press(Game.LEFT);
    }
    assertEquals(0, Game.page());
  }

  @Test
  public void c_startShowsTheRaceAroundTheRacersWithHudAndMap() {
    // Three DOWNs from the track page reach START.
    Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
    Game.waitFor(() -> Game.state() == Game.RACE, 30000);
    for (PlayerData racer : Game.racers()) {
      assertEquals(TrackRenderer.startX - 16, racer.getPosition().getX());
    }
    // 0x4040A0 appears only when the HUD is drawn.
    assertTrue("the HUD", count(paint(), 0x4040A0) > 0);
    Vector2 camera = new Vector2();
    // The copy keeps the camera's value from before the start, to compare against once the racer
    // has moved.
    camera.copyFrom(Game.world().getCamera());
    Game.waitFor(() -> Game.world().isStarted(), 5000);
    Game.hold(Game.UP, 30);
    assertNotEquals("the camera follows the human", camera.toString(), Game.world().getCamera().toString());
    assertEquals(0, count(paint(), 0xFF9600));
    Game.press(Game.STAR);
    // STAR shows the map, drawn in the same orange as on the track page.
    assertTrue("the map shows", count(paint(), 0xFF9600) > 0);
    Game.sleep(2500);
    // Game.hold counts 51 ms a frame, so 30 frames come to about 1.5 s; after 2.5 s the map must
    // be gone.
    assertEquals("for 30 frames", 0, count(paint(), 0xFF9600));
  }

  private static Image paint() {
    // 128x160 is the size count expects.
    Image image = Image.createImage(128, 160);
    Game.world().paint(image.getGraphics());
    return image;
  }

  private static int count(Image image, int color) {
    int[] argb = new int[128 * 160];
    image.getRGB(argb, 0, 128, 0, 0, 128, 160);
    int n = 0;
    for (int pixel : argb) {
      // The alpha byte is masked off, so only the RGB value is compared.
      n += (pixel & 0xFFFFFF) == color ? 1 : 0;
    }
    return n;
  }
}
