// Stand-in for the Fisica physics library: only the members that the sketch calls, handing the
// physics on to JBox2D (org.jbox2d:jbox2d-library:2.2.1.1).
package fisica;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.Shape;

public class FCircle extends FBody {
  final float size;

  // size is the diameter.
  public FCircle(float size) {
    this.size = size;
  }

  Shape shape() {
    CircleShape circle = new CircleShape();
    circle.m_radius = size / 2 / FWorld.SCALE;
    return circle;
  }
}
