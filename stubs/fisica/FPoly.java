// Stand-in for the Fisica physics library: only the members that the sketch calls, handing the
// physics on to JBox2D (org.jbox2d:jbox2d-library:2.2.1.1).
package fisica;

import java.util.ArrayList;
import org.jbox2d.collision.shapes.ChainShape;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;

public class FPoly extends FBody {
  final ArrayList<Vec2> vertices = new ArrayList<Vec2>();

  public void vertex(float x, float y) {
    vertices.add(new Vec2(x / FWorld.SCALE, y / FWorld.SCALE));
  }

  // A closed chain holds a concave outline, which a JBox2D polygon cannot.
  Shape shape() {
    if (vertices.size() < 3) {
      return null;
    }
    ChainShape chain = new ChainShape();
    chain.createLoop(vertices.toArray(new Vec2[0]), vertices.size());
    return chain;
  }
}
