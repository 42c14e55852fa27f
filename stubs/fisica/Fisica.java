// Stand-in for the Fisica physics library: only the members that the sketch calls, handing the
// physics on to JBox2D (org.jbox2d:jbox2d-library:2.2.1.1).
package fisica;

import processing.core.PApplet;

public class Fisica {
  // Nothing to set up: the sketch steps the world and draws the bodies itself.
  public static void init(PApplet applet) {
  }
}
