// Stand-in for the Fisica physics library: only the members that the sketch calls, handing the
// physics on to JBox2D (org.jbox2d:jbox2d-library:2.2.1.1).
package fisica;

import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.World;

public class FWorld {
  // World units per JBox2D metre: bodies of 20 to 180 units are 1 to 9 metres.
  static final float SCALE = 20;
  final World world = new World(new Vec2(0, 0));

  // JBox2D needs no world bounds, so the corners are not kept.
  public FWorld(float topLeftX, float topLeftY, float bottomRightX, float bottomRightY) {
    // Bodies never sleep, so that they follow the floor when it is edited under them.
    world.setAllowSleep(false);
  }

  public void setGravity(float x, float y) {
    world.setGravity(new Vec2(x / SCALE, y / SCALE));
  }

  public void add(FBody b) {
    b.create(world);
  }

  public void remove(FBody b) {
    if (b != null && b.body != null) {
      world.destroyBody(b.body);
      b.body = null;
    }
  }

  public void step() {
    world.step(1 / 60f, 8, 3);
  }
}
