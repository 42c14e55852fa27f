// Stand-in for the Fisica physics library: only the members that the sketch calls, handing the
// physics on to JBox2D (org.jbox2d:jbox2d-library:2.2.1.1).
package fisica;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.collision.shapes.Shape;

public class FBox extends FBody {
  final float width, height;

  public FBox(float width, float height) {
    this.width = width;
    this.height = height;
  }

  Shape shape() {
    PolygonShape box = new PolygonShape();
    box.setAsBox(width / 2 / FWorld.SCALE, height / 2 / FWorld.SCALE);
    return box;
  }
}
