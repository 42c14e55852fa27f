// Stand-in for the ControlP5 GUI library: only the members that the sketch calls. A slider or
// toggle sets the sketch's field of its name whenever its value changes; a button calls its method.
package controlP5;

import java.lang.reflect.Field;
import processing.core.PApplet;
import processing.event.MouseEvent;

public class Controller {
  static final int SLIDER = 0, TOGGLE = 1, BUTTON = 2;
  final PApplet applet;
  final String name;
  final int kind;
  float x, y, width = 100, height = 20, min = 0, max = 1, value;
  int colorForeground, colorLabel, colorBackground, colorValue, colorActive;

  Controller(PApplet applet, String name, int kind) {
    this.applet = applet;
    this.name = name;
    this.kind = kind;
  }

  public Controller setPosition(float x, float y) {
    this.x = x;
    this.y = y;
    return this;
  }

  public Controller setSize(int width, int height) {
    this.width = width;
    this.height = height;
    return this;
  }

  public Controller setRange(float min, float max) {
    this.min = min;
    this.max = max;
    return this;
  }

  public Controller setValue(boolean on) {
    return setValue(on ? 1 : 0);
  }

  public Controller setValue(float value) {
    this.value = value;
    try {
      if (kind == BUTTON) {
        applet.getClass().getMethod(name).invoke(applet);
      } else {
        // A sketch with no field of this name makes this throw in this stub, unlike ControlP5,
        // which just leaves such a controller unplugged.
        Field field = applet.getClass().getDeclaredField(name);
        field.setAccessible(true);
        if (field.getType() == boolean.class) {
          field.setBoolean(applet, value > 0);
        } else {
          field.setFloat(applet, value);
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
    return this;
  }

  public Controller setColorForeground(int color) {
    colorForeground = color;
    return this;
  }

  public Controller setColorLabel(int color) {
    colorLabel = color;
    return this;
  }

  public Controller setColorBackground(int color) {
    colorBackground = color;
    return this;
  }

  public Controller setColorValue(int color) {
    colorValue = color;
    return this;
  }

  public Controller setColorActive(int color) {
    colorActive = color;
    return this;
  }

  void draw() {
    applet.pushStyle();
    applet.rectMode(PApplet.CORNER);
    applet.noStroke();
    applet.fill(kind == TOGGLE && value > 0 ? colorActive : colorBackground);
    applet.rect(x, y, width, height);
    float textY = y + height / 2 + 4;
    if (kind == SLIDER) {
      applet.fill(colorForeground);
      applet.rect(x, y, width * (value - min) / (max - min), height);
      applet.fill(colorValue);
      applet.text(PApplet.nf(value, 0, 2), x + 4, textY);
    }
    applet.fill(colorLabel);
    if (kind == TOGGLE) {
      applet.text(name, x, y + height + 14);
    } else {
      applet.text(name, kind == BUTTON ? x + 4 : x + width + 6, textY);
    }
    applet.popStyle();
  }

  void mouseEvent(MouseEvent e) {
    boolean inside = e.getX() >= x && e.getX() <= x + width && e.getY() >= y && e.getY() <= y + height;
    if (!inside) {
      return;
    }
    if (kind == SLIDER && (e.getAction() == MouseEvent.PRESS || e.getAction() == MouseEvent.DRAG)) {
      setValue(min + (e.getX() - x) / width * (max - min));
    } else if (kind == TOGGLE && e.getAction() == MouseEvent.PRESS) {
      setValue(value == 0);
    } else if (kind == BUTTON && e.getAction() == MouseEvent.PRESS) {
      // A button fires on press in this stub, whereas ControlP5 buttons fire on release by
      // default.
      setValue(value);
    }
  }
}
