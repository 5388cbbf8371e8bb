import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * What the game keeps lasts when it starts again: each run is a JVM of its own on a file record
 * store.
 */
public class RestartTest {

  @Test
  public void settingsRecordsAndOpenTracksLastAfterARestart() throws Exception {
    File home = Files.createTempDirectory("home").toFile();
    assertEquals("stage 0 vibration 0 switches 0 0 open 1 bonuses 0 record aaa 59:59.99", run(home, "switch"));
    assertEquals("stage 1 vibration 1 switches 1 1 open 2 bonuses 1 record AAA 0:30.00", run(home, "read"));
  }

  /** Runs main below in a new JVM and returns the line it reports. */
  private static String run(File home, String step) throws Exception {
    String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Duser.home=" + home, "-Djava.awt.headless=true",
        "--patch-module", "java.base=" + new File("src/main/resources").getAbsolutePath(),
        "-cp", classPath, "RestartTest", step).redirectErrorStream(true).start();
    String report = null;
    try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
      for (String line; (line = in.readLine()) != null; ) {
        if (line.startsWith("stage ")) {
          report = line;
        }
      }
    }
    process.waitFor();
    return report;
  }

  /**
   * One run: reports the music and vibration pages the menu starts with, the tracks open, the
   * bonuses won and track 0's record; then may switch music and vibration off and win track 0.
   */
  public static void main(String[] args) {
    Game.start("file");
    int[] saved = (int[]) Game.get(MenuScreen.class, "_savedValues");
    Game.press(Game.FIRE);
    Game.open(0);
    System.out.println("stage " + MenuScreen.getMusic() + " vibration " + saved[3] + " switches "
        + Game.getInt(SettingsStore.class, "music") + " " + SettingsStore.vibrationMode
        + " open " + Game.getInt(Game.menu(), "_stagesFinished") + " bonuses " + RmsStorage.getSetting3()
        + " record " + ((String[]) Game.get(Game.menu(), "_trackInfo"))[1]);
    if (args[0].equals("switch")) {
      Game.open(4);
      Game.open(2);
      Game.press(Game.RIGHT, Game.DOWN, Game.RIGHT);
      // The host reports a win on track 0 with a best lap of 0:30.00; the initials stay AAA.
      Game.menu().setResults(0, 1, 0, 30, 0, 0);
      Game.press(Game.FIRE);
      Game.waitFor(() -> (Boolean) Game.get(Game.menu(), "_panelEnded"), 5000);
      Game.press(Game.FIRE);
    }
    System.exit(0);
  }
}
