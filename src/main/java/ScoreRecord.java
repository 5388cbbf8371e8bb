/**
 * One track's record: initials and a time, or initials and an arcade score.
 */
public final class ScoreRecord {

  private String name = "";
  private int minutes;
  private int seconds;
  private int hundredths;
  private int score;

  public final String getName() {
    return name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final int getMinutes() {
    return minutes;
  }

  public final void setMinutes(int minutes) {
    this.minutes = minutes;
  }

  public final int getSeconds() {
    return seconds;
  }

  public final void setSeconds(int seconds) {
    this.seconds = seconds;
  }

  public final int getHundredths() {
    return hundredths;
  }

  public final void setHundredths(int hundredths) {
    this.hundredths = hundredths;
  }

  public final int getScore() {
    return score;
  }

  public final void setScore(int score) {
    this.score = score;
  }

  /**
   * The record line of the track page: the score when one was read, else the time as m:ss.hh.
   */
  public final String toString() {
    if (score != 0) {
      return name + " " + score;
    }
    return name + " " + minutes + ":" + (seconds < 10 ? "0" : "") + seconds + "." + (hundredths < 10 ? "0" : "") + hundredths;
  }
}
