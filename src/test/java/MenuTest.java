/*
 * Drives one running game through its menus with key presses and reads the menu's private state
 * through Game's reflection helpers. JUnit runs the tests in name order and they share the game
 * that start launches once, so each test begins on the menu where the one before it left off. a
 * leaves the background for the main menu, b to e each return to the main menu, and z exits the
 * MIDlet, so it has to sort last. f and g call the font and text-wrapping code directly, with no
 * keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the main menu, the settings and the info texts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  @BeforeClass
  public static void start() {
    // Blocks until the screen is loaded and in MENU, logging each state change into
    // Game.startStates, which the first test reads.
    Game.start();
  }

  @Test
  public void a_startShowsLoadingSplashThenTheBackgroundUntilAKey() {
    // STARTING (the loading screen), SPLASH (the splash), then the menu.
    int loading = Game.startStates.indexOf(1);
    // indexOf gives -1 for a state never seen, so splash > loading fails both when the splash is
    // missing and when it came before the loading screen.
    int splash = Game.startStates.indexOf(2);
    assertTrue(Game.startStates.toString(), loading >= 0 && splash > loading);
    assertEquals(Game.MENU, Game.startStates.get(Game.startStates.size() - 1).intValue());
    Game.sleep(500);
    // Menu id -1 is the background; a single FIRE must replace it with the main menu, id 0.
    assertEquals(-1, Game.menuId());
    Game.press(Game.FIRE);
    assertEquals(0, Game.menuId());
  }

  @Test
  public void b_upAndDownMoveTheHighlight() {
    Game.press(Game.DOWN, Game.DOWN);
    // Rows count from 0, so two DOWNs from the first row land on row 2.
    assertEquals(2, Game.row());
    Game.press(Game.UP);
    assertEquals(1, Game.row());
    Game.press(Game.UP, Game.UP);
    // From row 1 the first UP reaches row 0 and the second must leave it there; a highlight that
    // wrapped would end on the last row instead.
    assertEquals(0, Game.row());
  }

  @Test
  public void c_fireOpensEachMenuAndBackReturns() {
    // Rows of the main menu and the row of BACK in the menu each opens.
    int[] backRows = {4, 4, 2, 3, 2};
    // Main-menu row r opens menu id r + 1. open counts DOWNs from the highlighted row, so this
    // relies on each opened menu starting on its row 0; for row 2 the BACK row is 2.
    for (int row = 0; row < backRows.length; row++) {
      Game.open(row);
      assertEquals(row + 1, Game.menuId());
      Game.open(backRows[row]);
      assertEquals(0, Game.menuId());
    }
  }

  @Test
  public void d_settingValuesChangeWithLeftAndRightAndAreStored() {
    // Main-menu row 2 opens the menu with the music and vibration values, starting on page 0.
    Game.open(2);
    assertEquals(0, Game.page());
    assertEquals("only the right arrows while OFF is still to come", "right", arrowSides());
    // One RIGHT must reach all three copies of the music value: the record store, MenuScreen and
    // SettingsStore.
    Game.press(Game.RIGHT);
    assertEquals(1, Game.page());
    assertEquals(1, RmsStorage.getSetting0());
    assertEquals(1, MenuScreen.getMusic());
    assertEquals(1, Game.getInt(SettingsStore.class, "music"));
    assertEquals("left", arrowSides());
    Game.press(Game.RIGHT);
    // A second RIGHT keeps page 1, so this setting has exactly two values.
    assertEquals("no value past the last", 1, Game.page());
    Game.press(Game.LEFT);
    assertEquals(0, RmsStorage.getSetting0());

    // DOWN moves to the vibration row; its value is kept in SettingsStore.vibrationMode and in
    // record-store setting 1.
    Game.press(Game.DOWN, Game.RIGHT);
    assertEquals(1, SettingsStore.vibrationMode);
    assertEquals(1, RmsStorage.getSetting1());
    Game.press(Game.LEFT);
    assertEquals(0, SettingsStore.vibrationMode);
    assertEquals(0, RmsStorage.getSetting1());
    // The highlight is on row 1 here, so open(1) takes one DOWN to BACK on row 2.
    Game.open(1);
    assertEquals(0, Game.menuId());
  }

  @Test
  public void e_infoPagesTheHelpAndTheSecondText() {
    Game.open(4);
    assertEquals(5, Game.menuId());
    // Entry 15 of _objectsData holds the help text's pages; with a single page the RIGHT below
    // could not reach page 1.
    int[][] pages = (int[][]) Game.get(Game.menu(), "_objectsData");
    assertTrue("the help text needs more than one page", pages[15].length > 1);
    Game.press(Game.RIGHT);
    assertEquals(1, Game.page());
    Game.press(Game.LEFT);
    assertEquals(0, Game.page());
    // DOWN selects the second text; it must show as option 16 and page through just as the help
    // does.
    Game.press(Game.DOWN, Game.RIGHT);
    assertEquals(16, Game.getInt(Game.menu(), "_drawedOption"));
    assertEquals(1, Game.page());
    // From row 1, one DOWN reaches BACK on row 2, which brings the main menu back for the next
    // test.
    Game.open(1);
  }

  @Test
  public void f_menuFontsDrawAccentedCapitalsWithTheirOwnGlyphs() {
    Image image = Image.createImage(128, 160);
    for (int font = 0; font < 2; font++) {
      // Runs for both fonts, 0 and 1; an accented capital must have its own glyph index, not the
      // one '0' gets. The drawText below must not throw for it.
      assertTrue("not the glyph of 0", FontRenderer.charIndex('Ŕ', font) != FontRenderer.charIndex('0', font));
      FontRenderer.drawText(image.getGraphics(), "ŔÜ09", 10, 10, font);
    }
  }

  @Test
  public void g_wordsAfterTwoLineBreaksGoOnTheLastLine() throws Exception {
    // wrapText is private, so it is looked up and opened through reflection.
    Method wrap = MenuScreen.class.getDeclaredMethod("wrapText", int.class, String.class, int.class);
    wrap.setAccessible(true);
    String[] lines = (String[]) wrap.invoke(Game.menu(), 128, "ON | | OFF", 4);
    assertEquals(3, lines.length);
    assertEquals("", lines[1]);
    // Each '|' ends a line, so the two breaks leave an empty middle line, and OFF starts the third
    // line.
    assertEquals("OFF", lines[2].trim());
  }

  @Test
  public void z_exitEndsTheMidlet() {
    // Main-menu row 5 is EXIT; the pause gives the MIDlet time to stop before its running flag is
    // read.
    Game.open(5);
    Game.sleep(700);
    assertFalse((Boolean) Game.get(Game.get(Game.screen, "midlet"), "running"));
  }

  /** Paints the menu and tells on which side of the value the arrows are drawn. */
  private static String arrowSides() {
    // Waits for the page change to settle before the menu is painted.
    Game.sleep(300);
    Image image = Image.createImage(128, 160);
    Game.menu().paint(image.getGraphics());
    int[] argb = new int[128 * 160];
    image.getRGB(argb, 0, 128, 0, 0, 128, 160);
    boolean left = false;
    boolean right = false;
    for (int i = 0; i < argb.length; i++) {
      // The arrows' colour (menu_arrows.png).
      if ((argb[i] & 0xFFFFFF) == 0xF0C000) {
        // i % 128 is the pixel's x in a 128-wide image; column 64 counts for neither side, so only
        // pixels clear of the middle decide.
        left |= i % 128 < 64;
        right |= i % 128 > 64;
      }
    }
    // Combines the two flags into one of four words, so a failing assertion shows what was found.
    return left && right ? "both" : left ? "left" : right ? "right" : "none";
  }
}
