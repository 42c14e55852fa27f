// Stand-in for the Fisica physics library: only the members that the sketch calls, handing the
// physics on to JBox2D (org.jbox2d:jbox2d-library:2.2.1.1). The sketch draws the bodies itself,
// so stroke and grabbing by mouse have no effect here.
package fisica;

import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

public abstract class FBody {
  Body body;
  final BodyDef def = new BodyDef();
  final FixtureDef fixture = new FixtureDef();
  int fill = 0xFFFFFFFF;

  FBody() {
    def.type = BodyType.DYNAMIC;
    fixture.density = 1;
  }

  // The body's outline in metres, or null when it has none.
  abstract Shape shape();

  void create(World world) {
    fixture.shape = shape();
    body = world.createBody(def);
    if (fixture.shape != null) {
      body.createFixture(fixture);
    }
  }

  /**
   * This and setVelocity change only the body definition, so after add they do nothing here,
   * unlike Fisica, which moves the live body.
   */
  public void setPosition(float x, float y) {
    def.position.set(x / FWorld.SCALE, y / FWorld.SCALE);
  }

  public void setVelocity(float x, float y) {
    def.linearVelocity.set(x / FWorld.SCALE, y / FWorld.SCALE);
  }

  public void setStatic(boolean isStatic) {
    def.type = isStatic ? BodyType.STATIC : BodyType.DYNAMIC;
  }

  public void setRestitution(float restitution) {
    fixture.restitution = restitution;
  }

  public void setDamping(float damping) {
    def.linearDamping = damping;
  }

  public void setGrabbable(boolean grabbable) {
  }

  public void setNoStroke() {
  }

  public void setStrokeWeight(float weight) {
  }

  public void setFill(float r, float g, float b) {
    fill = 0xFF000000 | (int) r << 16 | (int) g << 8 | (int) b;
  }

  public void setFill(float gray) {
    setFill(gray, gray, gray);
  }

  public int getFillColor() {
    return fill;
  }

  public float getX() {
    return position().x * FWorld.SCALE;
  }

  public float getY() {
    return position().y * FWorld.SCALE;
  }

  public float getRotation() {
    Body b = body;
    return b == null ? def.angle : b.getAngle();
  }

  Vec2 position() {
    Body b = body;
    return b == null ? def.position : b.getPosition();
  }
}
