/*
 * Runs the BounceBounce_v10 sketch end to end and checks its public state: the Vshape floor
 * handles, the parallel objects, Bsize and colors lists, the saved positions file, and its OSC and
 * serial traffic. The helpers frames, key, mouse and afterFrame block the test thread until
 * frameCount or a post hook shows the sketch has handled the input. Only then does a test assert
 * on fields that the animation thread writes. stop disposes each sketch, and a test that starts a
 * second sketch disposes that one itself.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.utility.OSCByteArrayToJavaConverter;
import fisica.FBody;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.serial.Serial;

// Each test starts the sketch under Xvfb from a temporary sketch path holding a copy of
// data/positions.txt, and sends keys and clicks that run on the sketch's own thread.
public class BounceBounce_v10Test {
  @TempDir
  Path dir;
  BounceBounce_v10 sketch;
  List<String> file;

  @BeforeEach
  void start() throws Exception {
    Files.createDirectories(dir.resolve("data"));
    // The copy lets the save in printPtsSavesTheFloorForTheNextStart overwrite only this temporary
    // file, not the project's data file.
    Files.copy(Path.of("data/positions.txt"), dir.resolve("data/positions.txt"));
    // Kept as the expected floor: each vertex takes two lines, x then y, in unscaled units.
    file = Files.readAllLines(dir.resolve("data/positions.txt"));
    sketch = start(dir);
  }

  @AfterEach
  void stop() {
    sketch.dispose();
  }

  static BounceBounce_v10 start(Path dir) throws InterruptedException {
    BounceBounce_v10 s = new BounceBounce_v10();
    // The sketch path makes the sketch's relative data/ reads and writes resolve inside dir.
    PApplet.runSketch(new String[] {"--sketch-path=" + dir, "BounceBounce_v10"}, s);
    // Raises the frame cap so that waiting a number of frames takes little wall time.
    s.frameRate(1000);
    // Waiting for frame 2 means setup has run and at least one draw has finished before any test
    // reads state.
    while (s.frameCount < 2) {
      Thread.sleep(10);
    }
    return s;
  }

  void frames(int n) throws InterruptedException {
    // Counts from the current frame: at frameCount 40 with n = 2 this returns once frameCount
    // reaches 42. It has no timeout, so a stalled sketch hangs the test.
    int end = sketch.frameCount + n;
    while (sketch.frameCount < end) {
      Thread.sleep(2);
    }
  }

  void key(int key, int keyCode) throws InterruptedException {
    // Posted events are queued and dispatched on the sketch's own thread during a frame, so the
    // two-frame wait ensures the handler ran and a draw followed.
    sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char) key, keyCode));
    frames(2);
  }

  void mouse(int action, float x, float y) throws InterruptedException {
    // Coordinates are truncated to int, and the event always reports a single left-button click.
    sketch.postEvent(new MouseEvent(null, 0, action, 0, (int) x, (int) y, PConstants.LEFT, 1));
    frames(2);
  }

  // Runs once on the sketch's thread, after a frame has been drawn.
  public static class After {
    final PApplet sketch;
    final Consumer<PApplet> job;
    /**
     * Volatile because post sets it on the animation thread while afterFrame polls it from the
     * test thread.
     */
    volatile boolean done;

    After(PApplet sketch, Consumer<PApplet> job) {
      this.sketch = sketch;
      this.job = job;
      // Processing calls a registered post method after each draw, so the job sees a fully drawn
      // frame.
      sketch.registerMethod("post", this);
    }

    public void post() {
      if (!done) {
        job.accept(sketch);
        sketch.unregisterMethod("post", this);
        // Set only after the job returns, so afterFrame cannot return before the job's writes are
        // done.
        done = true;
      }
    }
  }

  void afterFrame(Consumer<PApplet> job) throws InterruptedException {
    After after = new After(sketch, job);
    while (!after.done) {
      Thread.sleep(2);
    }
  }

  @Test
  void startShowsTheFileVerticesAsHandles() {
    // Two file lines per vertex, so a file of 20 lines gives 10 handles, each scaled by MScale.
    assertEquals(file.size() / 2, sketch.Vshape.size());
    for (int i = 0; i < sketch.Vshape.size(); i++) {
      assertEquals(Float.parseFloat(file.get(2 * i)) * sketch.MScale, sketch.Vshape.get(i).xpos, 0.01);
      assertEquals(Float.parseFloat(file.get(2 * i + 1)) * sketch.MScale, sketch.Vshape.get(i).ypos, 0.01);
    }
  }

  @Test
  void keysDropObjectsThatComeToRestOnTheFloor() throws InterruptedException {
    int n = sketch.objects.size();
    key('s', 0);
    key('a', 0);
    assertEquals(n + 2, sketch.objects.size());
    // Index n is the object from 's' and index n + 1 the one from 'a', and a box is marked by a
    // positive Bsize y.
    assertTrue(sketch.Bsize.get(n + 1).y > 0, "a drops a box");
    FBody box = sketch.objects.get(n + 1);
    float y = -1;
    // y starts at -1, so at least one round always runs. Polling every 20 frames stops once y
    // moves less than 0.01, or after 100 rounds.
    for (int i = 0; i < 100 && Math.abs(box.getY() - y) > 0.01; i++) {
      y = box.getY();
      frames(20);
    }
    // Resting means its centre sits above y = 600 and within 128 of it.
    assertTrue(box.getY() < 600 && box.getY() > 600 - 128, "rests on the floor: " + box.getY());
    assertTrue(box.getX() > sketch.left && box.getX() < sketch.MWidth - sketch.right);
  }

  @Test
  void objectsAreRemovedOldestFirst() throws InterruptedException {
    key('s', 0);
    key('s', 0);
    FBody second = sketch.objects.get(1);
    key('d', 0);
    // 'd' removes index 0, so the second object shifts to the front.
    assertSame(second, sketch.objects.get(0));
    assertEquals(sketch.objects.size(), sketch.Bsize.size());
    assertEquals(sketch.objects.size(), sketch.colors.size());
    FBody third = sketch.objects.get(1);
    // Setting dct to dlimit on the sketch's thread makes the next frame run the timed removal.
    afterFrame(s -> sketch.dct = (int) sketch.dlimit);
    frames(2);
    assertSame(third, sketch.objects.get(0), "every dlimit frames the oldest goes");
    while (!sketch.objects.isEmpty()) {
      key('d', 0);
    }
    // A 'd' on an empty list must not stop the sketch, and colors must stay empty.
    key('d', 0);
    assertEquals(0, sketch.colors.size());
    frames(2);
  }

  @Test
  void cSwitchesObjectsBetweenTheirColourAndWhite() throws InterruptedException {
    int[] seen = new int[2];
    Consumer<PApplet> look = s -> {
      FBody c = sketch.objects.get(0);
      // Samples the pixel under the body's centre, scaled by MScale, and the colour expected from
      // colors.
      seen[0] = s.get((int) (c.getX() * sketch.MScale), (int) (c.getY() * sketch.MScale));
      seen[1] = s.color(sketch.colors.get(0).x, sketch.colors.get(0).y, sketch.colors.get(0).z);
    };
    afterFrame(look);
    assertEquals(seen[1], seen[0]);
    key('c', 0);
    afterFrame(look);
    // Opaque white is 0xFFFFFFFF, the colour objects take after one 'c'.
    assertEquals(0xFFFFFFFF, seen[0]);
    key('c', 0);
    afterFrame(look);
    assertEquals(seen[1], seen[0]);
  }

  @Test
  void theFloorIsEditedWithClicksAndKeys() throws InterruptedException {
    BounceBounce_v10.Vert v2 = sketch.Vshape.get(2);
    BounceBounce_v10.Vert v3 = sketch.Vshape.get(3);
    float x = v2.xpos;
    // Pressing 2 pixels inside v2 must select only that handle.
    mouse(MouseEvent.PRESS, v2.xpos + 2, v2.ypos + 2);
    assertTrue(v2.drag);
    assertFalse(v3.drag);
    // A coded RIGHT key moves the dragged handle right by exactly movement.
    key(PConstants.CODED, PConstants.RIGHT);
    assertEquals(x + sketch.movement, v2.xpos, 0.001);

    int n = sketch.Vshape.size();
    float mx = (v2.xpos + v3.xpos) / 2;
    // The move only sets the mouse position. '+' then inserts a handle at its x, truncated to int,
    // between v2 and v3.
    mouse(MouseEvent.MOVE, mx, 200);
    key('+', 0);
    assertEquals(n + 1, sketch.Vshape.size());
    assertSame(v2, sketch.Vshape.get(2));
    assertEquals((int) mx, sketch.Vshape.get(3).xpos);
    assertSame(v3, sketch.Vshape.get(4));

    // At x = 0 no handle lies to the left, so '+' adds nothing.
    mouse(MouseEvent.MOVE, 0, 200);
    key('+', 0);
    assertEquals(n + 1, sketch.Vshape.size(), "no handle left of the mouse");

    // v2 is still marked drag, so '-' removes that handle.
    key('-', 0);
    assertEquals(n, sketch.Vshape.size());
    assertFalse(sketch.Vshape.contains(v2));
  }

  @Test
  void thePanelSetsTheSketchFields() throws InterruptedException {
    // Values the control panel writes into the sketch fields during setup.
    assertEquals(330, sketch.left);
    assertEquals(228, sketch.right);
    assertEquals(0.25f, sketch.movement);
    assertTrue(sketch.multipts && sketch.bground && sketch.vertices_on);
    // The press at (50, 410) hits the toggle bound to bground, and the press at (140, 500) hits
    // the slider that sets left to 200.
    mouse(MouseEvent.PRESS, 50, 410);
    assertFalse(sketch.bground);
    mouse(MouseEvent.PRESS, 140, 500);
    assertEquals(200, sketch.left, 0.01);
  }

  @Test
  void printPtsSavesTheFloorForTheNextStart() throws Exception {
    BounceBounce_v10.Vert v = sketch.Vshape.get(1);
    // Selects vertex 1, nudges it up, then presses at (100, 360), where the control that runs
    // printPts sits.
    mouse(MouseEvent.PRESS, v.xpos, v.ypos);
    key(PConstants.CODED, PConstants.UP);
    mouse(MouseEvent.PRESS, 100, 360);
    List<String> saved = Files.readAllLines(dir.resolve("data/positions.txt"));
    assertEquals(2 * sketch.Vshape.size(), saved.size());
    assertEquals(v.ypos / sketch.MScale, Float.parseFloat(saved.get(3)), 0.01);
    // A second sketch on the same folder must load the saved floor as its handles.
    BounceBounce_v10 next = start(dir);
    for (int i = 0; i < sketch.Vshape.size(); i++) {
      assertEquals(sketch.Vshape.get(i).xpos, next.Vshape.get(i).xpos, 0.01);
      assertEquals(sketch.Vshape.get(i).ypos, next.Vshape.get(i).ypos, 0.01);
    }
    next.dispose();
  }

  @Test
  void oscCarriesTheFloorAndTheObjects() throws Exception {
    // Binding the sketch's two OSC destination ports catches its sends. The 5 s timeouts make
    // receive throw rather than hang.
    try (DatagramSocket floor = new DatagramSocket(16000); DatagramSocket objects = new DatagramSocket(12000)) {
      floor.setSoTimeout(5000);
      objects.setSoTimeout(5000);
      List<Object> args = receive(floor);
      // The first argument is (vertices + 2) * 2, so 10 vertices give 24, followed by 0, 630 and
      // the file's values in order.
      assertEquals(List.of((sketch.Vshape.size() + 2) * 2, 0, 630), args.subList(0, 3));
      for (int i = 0; i < file.size(); i++) {
        assertEquals(Float.parseFloat(file.get(i)), (Float) args.get(3 + i), 0.01);
      }
      args = receive(objects);
      // Eight values per object after a leading count. Here offsets 2, 3 and 7 of each group are
      // Bsize x, Bsize y and the colors z.
      int n = (Integer) args.get(0) / 8;
      assertTrue(n > 0);
      assertEquals(1 + 8 * n, args.size());
      for (int i = 0; i < n; i++) {
        assertEquals((int) sketch.Bsize.get(i).x, args.get(3 + 8 * i));
        assertEquals((int) sketch.Bsize.get(i).y, args.get(4 + 8 * i));
        assertEquals((int) sketch.colors.get(i).z, args.get(8 + 8 * i));
      }
    }
  }

  static List<Object> receive(DatagramSocket socket) throws Exception {
    // 65536 bytes holds any UDP payload, so no message is cut off.
    DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
    socket.receive(packet);
    return ((OSCMessage) new OSCByteArrayToJavaConverter().convert(packet.getData(), packet.getLength())).getArguments();
  }

  @Test
  void serialLinesAddAndRemoveObjects() throws InterruptedException {
    Serial port = mock(Serial.class);
    int n = sketch.objects.size();
    FBody oldest = sketch.objects.get(0);
    // "1" adds an object, "x" is ignored and "2" removes the oldest, leaving the count at n
    // without the original first object.
    for (String line : new String[] {"1\n", "x\n", "2\n"}) {
      when(port.readString()).thenReturn(line);
      afterFrame(s -> sketch.serialEvent(port));
    }
    assertEquals(n, sketch.objects.size());
    assertNotSame(oldest, sketch.objects.get(0));
    // With the limit at the current count, a further "1" must add nothing.
    sketch.object_limit = n;
    when(port.readString()).thenReturn("1\n");
    afterFrame(s -> sketch.serialEvent(port));
    assertEquals(n, sketch.objects.size(), "no object above object_limit");

    // The port's own thread calls serialEvent while the sketch draws.
    Serial add = mock(Serial.class);
    Serial remove = mock(Serial.class);
    when(add.readString()).thenReturn("1\n");
    when(remove.readString()).thenReturn("2\n");
    sketch.object_limit = 300;
    // Called from the test thread while draw runs: blocks of 200 adds, then 200 removes, 4000
    // calls in all.
    for (int i = 0; i < 4000; i++) {
      sketch.serialEvent(i % 400 < 200 ? add : remove);
    }
    // Draw must still advance within 10 s, and the parallel lists must end the same length.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> frames(2), "draw goes on");
    assertEquals(sketch.objects.size(), sketch.Bsize.size());
  }
}
