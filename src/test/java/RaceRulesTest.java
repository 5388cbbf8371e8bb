import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules a race rests on, on track 0 (circuit 0 runs toward col+1 along grid row 0, from grid
 * column 0 to the start cell in column 2): racers are placed while the pause menu holds the race.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {

  @BeforeClass
  public static void start() {
    Game.start();
    Game.press(Game.FIRE);
    // GAME SETUP: AI level HARD.
    Game.open(3);
    Game.press(Game.DOWN, Game.DOWN, Game.RIGHT, Game.RIGHT, Game.DOWN, Game.FIRE);
    Game.open(0);
    // Four laps, so the laps ridden here do not end the race.
    Game.press(Game.DOWN, Game.DOWN, Game.RIGHT, Game.RIGHT, Game.DOWN, Game.FIRE);
    Game.waitFor(() -> Game.state() == Game.RACE && Game.world().isStarted(), 30000);
    assertEquals(4, TrackRenderer.laps);
  }

  private static PlayerData me() {
    return Game.racers()[0];
  }

  private static void pause() {
    Game.press(Game.SOFT);
    Game.waitFor(() -> Game.state() == Game.PAUSE, 2000);
  }

  private static void resume() {
    Game.sleep(600);
    Game.press(Game.FIRE);
    Game.waitFor(() -> Game.state() == Game.RACE, 2000);
  }

  @Test
  public void a0_theHardAiLevelMakesTheRivalsFaster() {
    assertEquals(2, TrackRenderer.level);
    for (int i = 1; i < 4; i++) {
      assertTrue(Game.racers()[i].speed >= FixedMath.parseFixed("0.07"));
    }
  }

  @Test
  public void a_leftAndRightSteer() {
    int heading = Game.getInt(me(), "heading");
    Game.hold(Game.LEFT, 8);
    int left = Game.getInt(me(), "heading");
    assertTrue("left turns counterclockwise: " + heading + " to " + left, left > heading && left < heading + 8);
    Game.hold(Game.RIGHT, 8);
    assertTrue("right turns back", Game.getInt(me(), "heading") < left);
  }

  @Test
  public void b_positionsFollowTheOrderAlongTheTrack() {
    pause();
    PlayerData[] racers = Game.racers();
    // Cell (0,3) is the second along the line, (0,4) the third; the start cell is the first.
    me().place(420, 48);
    racers[1].place(550, 48);
    racers[2].place(400, 48);
    racers[3].place(330, 48);
    Game.world().updateRanks();
    assertEquals(2, me().getPlace());
    racers[2].place(440, 48);
    Game.world().updateRanks();
    assertEquals("passed within the same cell", 3, me().getPlace());
    resume();
  }

  @Test
  public void c_offTheRoadTheTopSpeedDrops() {
    pause();
    // Grid cell (1,1) is empty: grass only.
    me().place(150, 130);
    resume();
    Game.hold(Game.UP, 40);
    int grass = me().getSpeedReadout();
    pause();
    me().place(150, 48);
    resume();
    Game.hold(Game.UP, 40);
    int road = me().getSpeedReadout();
    assertTrue("grass " + grass + " road " + road, grass > 0 && grass <= road / 2 + 1);
  }

  @Test
  public void d_aLapCountsAtTheLineOnlyHavingComeRound() {
    pause();
    // Entering the start cell from the last cell of the loop, then crossing the line.
    me().place(200, 48);
    int lap = me().getLap();
    resume();
    Game.screen.keyPressed(Game.UP);
    Game.waitFor(() -> me().getPosition().getX() >= TrackRenderer.startX || me().getLap() != lap, 10000);
    int x = me().getPosition().getX();
    assertEquals("at the line", lap + 1, me().getLap());
    assertTrue("just past the line: " + x, x >= TrackRenderer.startX && x < TrackRenderer.startX + 12);
    assertTrue("the lap time was offered as the best", Game.getInt(Game.world(), "bestMinutes") < 999);
    Game.screen.keyReleased(Game.UP);
    pause();
    // Into the start cell from the second cell: crossing the line again counts nothing.
    me().place(250, 48);
    resume();
    Game.hold(Game.UP, 30);
    assertTrue(me().getPosition().getX() > TrackRenderer.startX);
    assertEquals(lap + 1, me().getLap());
  }

  @Test
  public void e_runningIntoATreeFastCrashes() {
    TrackRenderer world = Game.world();
    int treeX = -1;
    int treeY = -1;
    // A tree (cell value 22) with road for four sub-cells before it along +y, but for the last.
    for (int row = 5; row < TrackRenderer.cellGrid.length * 8 && treeX < 0; row++) {
      for (int col = 1; col < TrackRenderer.cellGrid[0].length * 8 && treeX < 0; col++) {
        int x = col * 16 - 8;
        boolean road = world.cellDirection(x, (row - 2) * 16 - 8) == 1 && world.cellDirection(x, (row - 4) * 16 - 8) == 1;
        if (road && world.cellIndex(x, row * 16 - 8) == 22 && world.cellIndex(x, (row - 1) * 16 - 8) < 21) {
          treeX = x;
          treeY = row * 16 - 8;
        }
      }
    }
    assertTrue("a tree", treeX > 0);
    pause();
    me().place(treeX, treeY - 64);
    me().start();
    resume();
    while (Game.getInt(me(), "heading") != 6) {
      Game.hold(Game.LEFT, 1);
    }
    final int y = treeY;
    Game.screen.keyPressed(Game.UP);
    Game.waitFor(() -> me().isCrashed() || me().getPosition().getY() > y, 5000);
    Game.screen.keyReleased(Game.UP);
    assertTrue(me().isCrashed());
    assertTrue("stopped before the tree", me().getPosition().getY() < treeY);
    Game.waitFor(() -> !me().isCrashed(), 5000);
  }

  @Test
  public void f_atTheRightAndBottomEdgesTheRacerStopsAndTheRaceGoesOn() {
    int right = TrackRenderer.cellGrid[0].length * 128 - 17;
    int bottom = TrackRenderer.cellGrid.length * 128 - 17;
    pause();
    Game.sleep(600);
    // RESTART, then up held from the grid with no steering, along row 0 past the end of the straight.
    Game.press(Game.DOWN, Game.FIRE);
    Game.waitFor(() -> Game.world().isStarted(), 5000);
    Game.screen.keyPressed(Game.UP);
    Game.waitFor(() -> me().getPoint().getX() > right - 16, 20000);
    Game.sleep(2000);
    Game.screen.keyReleased(Game.UP);
    assertGoesOnAtTheEdge(me().getPoint().getX(), right);
    // Grass at sub-column 16 down to the bottom edge, with no tree in the last sub-row.
    me().place(248, bottom - 40);
    me().start();
    resume();
    while (Game.getInt(me(), "heading") != 6) {
      Game.hold(Game.LEFT, 1);
    }
    Game.screen.keyPressed(Game.UP);
    Game.waitFor(() -> me().getPoint().getY() > bottom - 16, 10000);
    Game.sleep(2000);
    Game.screen.keyReleased(Game.UP);
    assertGoesOnAtTheEdge(me().getPoint().getY(), bottom);
    resume();
  }

  /** The front wheel stopped inside the grid at the edge, the timer running and the pause menu opening. */
  private static void assertGoesOnAtTheEdge(int front, int edge) {
    assertTrue("at the edge: " + front, front > edge - 16 && front <= edge);
    int time = Game.raceTime();
    Game.sleep(500);
    assertTrue("the race goes on", Game.raceTime() > time);
    pause();
  }
}
