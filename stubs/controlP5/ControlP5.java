// Stand-in for the ControlP5 GUI library: only the members that the sketch calls. Each controller
// is drawn on the sketch after its draw() and takes the sketch's mouse events.
package controlP5;

import java.util.ArrayList;
import processing.core.PApplet;
import processing.event.MouseEvent;

public class ControlP5 {
  final PApplet applet;
  final ArrayList<Controller> controllers = new ArrayList<Controller>();

  public ControlP5(PApplet applet) {
    this.applet = applet;
    applet.registerMethod("draw", this);
    applet.registerMethod("mouseEvent", this);
  }

  public Controller addSlider(String name) {
    return add(name, Controller.SLIDER);
  }

  public Controller addToggle(String name) {
    return add(name, Controller.TOGGLE);
  }

  public Controller addButton(String name) {
    return add(name, Controller.BUTTON);
  }

  Controller add(String name, int kind) {
    Controller c = new Controller(applet, name, kind);
    controllers.add(c);
    return c;
  }

  public void draw() {
    for (Controller c : controllers) {
      c.draw();
    }
  }

  public void mouseEvent(MouseEvent e) {
    for (Controller c : controllers) {
      c.mouseEvent(e);
    }
  }
}
