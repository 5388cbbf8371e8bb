import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Music and vibration switched off in the menu are still off when the game starts again: each run
 * is a JVM of its own on a file record store.
 */
public class RestartTest {

  @Test
  public void musicAndVibrationValuesLastAfterARestart() throws Exception {
    File home = Files.createTempDirectory("home").toFile();
    assertEquals("stage 0 vibration 0 switches 0 0", run(home, "switch"));
    assertEquals("stage 1 vibration 1 switches 1 1", run(home, "read"));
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

  /** One run: reports the music and vibration pages the menu starts with, then may switch both off. */
  public static void main(String[] args) {
    Game.start("file");
    int[] saved = (int[]) Game.get(MenuScreen.class, "_savedValues");
    System.out.println("stage " + MenuScreen.getStage() + " vibration " + saved[3] + " switches "
        + Game.getInt(SettingsStore.class, "music") + " " + SettingsStore.vibrationMode);
    if (args[0].equals("switch")) {
      Game.press(Game.FIRE);
      Game.open(2);
      Game.press(Game.RIGHT, Game.DOWN, Game.RIGHT);
    }
    System.exit(0);
  }
}
