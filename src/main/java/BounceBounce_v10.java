/*
 * Runs a Processing sketch that simulates falling circles and boxes in a Fisica world of 5120 by
 * 800 units, draws it scaled down to fit the window, and streams its state over OSC. Each frame,
 * draw rebuilds two static side walls from the left and right sliders and a static ground polygon
 * from the editable Vshape vertices. It then steps the world, adds or retires objects on frame
 * timers, and sends the polygon to one local port and per-object data to another. The objects,
 * colors and Bsize lists are parallel and grow and shrink together through NewCircle, NewRect and
 * RemoveObject. Vertices are held in screen pixels and divided by MScale wherever they enter the
 * world, a file or a message; setup loads them from positions.txt and PrintPts writes them back.
 */
import controlP5.ControlP5;

import fisica.FBody;
import fisica.FBox;
import fisica.FCircle;
import fisica.FPoly;
import fisica.FWorld;
import fisica.Fisica;

import java.io.PrintWriter;
import java.util.ArrayList;

import netP5.NetAddress;

import oscP5.OscMessage;
import oscP5.OscP5;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.data.IntList;
import processing.serial.Serial;

public class BounceBounce_v10 extends PApplet {
/**
 * When false, setup opens no serial port, so serialEvent never fires and objects come only from
 * timers and keys.
 */
boolean serial_on = false;
/**
 * Index into Serial.list() of the port to open; read only when serial_on is true.
 */
int serial_num = 1; // Check this number!!!
/**
 * When false, the polygon, objects and vertex handles are not drawn, but physics and OSC output
 * keep running.
 */
boolean draw_on = true;
/**
 * Spawn margins in world units: new bodies are placed so they lie fully between edgedropL from the
 * left edge and edgedropR from the right edge.
 */
float edgedropL = 430;
float edgedropR = 320;
/**
 * Caps the object count for serial-driven spawns only; timer and key spawns ignore it.
 */
float object_limit = 300;


/**
 * Wall offsets in world units, set by the sliders of the same name: the left wall's inner edge
 * sits at x = left and the right wall's at x = MWidth - right.
 */
float left, right; 

// --- BOX TRAINS ---
FBox bl, br;

// --- ControlP5 (control interface) ---
ControlP5 cp5;

// --- SERIAL ---
Serial myPort;

// --- FISICA world ---
// Dimensions of surface 
int MWidth = 5120;
int MHeight = 800;
PGraphics ImageHolder;

// OSC
OscP5 oscP5;
NetAddress myRemoteLocation, myRemoteLocation2;

FWorld world;
ArrayList<PVector> polygon = new ArrayList<PVector>();

PImage bwim; 

PImage conim; 

// --- BLOB ---
ArrayList<Vert> Vshape = new ArrayList<Vert>();

// --- OBJECT GENERATION ---
ArrayList<FBody> deleteP = new ArrayList<FBody>();
/**
 * Live bodies in creation order; index i here matches index i in colors and Bsize, and index 0 is
 * the oldest.
 */
ArrayList<FBody> objects = new ArrayList<FBody>(); 
ArrayList<PVector> colors = new ArrayList<PVector>();
/**
 * Per-body size in world units: (diameter, 0) for circles, (width, height) for boxes; a zero y
 * marks a circle when drawing.
 */
ArrayList<PVector> Bsize = new ArrayList<PVector>();
FPoly poly; 

boolean vertices_on = true;
boolean cdisplay = true; // display color or no?

/**
 * Frames between timed removals, compared with the dct counter; starts at 2000 and is redrawn at
 * random after each removal.
 */
float dlimit = 2000; 
int dct = 0; 

String myString = "0";
int buttonnum = 0;

int ct = 0;
float cpx = (width/2);
float cpy = height;
float cpr = 600;
/**
 * Frames since the last over-capacity removal in draw.
 */
float dct2 = 0;
float MScale;
PImage img;
PImage img2;
PrintWriter output;
/**
 * Counts PrintPts calls; the first call writes nothing.
 */
int bcount = 0;

public void setup() {
  controls();
  // World-to-screen factor; with the 1800-wide window from settings it is 1800 / 5120 = 0.3515625,
  // so the 800-unit world height draws as about 281 pixels.
  MScale = (float) width / MWidth;
  cpx = (width/2);
  cpy = height;
  
  //FIND SERIAL PORT
  if (serial_on) {
    String portName = Serial.list()[serial_num];
    myPort = new Serial(this, portName, 115200);
    // serialEvent then fires once per newline-terminated line rather than per byte.
    myPort.bufferUntil('\n');
  }

  //OSC stuff
  oscP5 = new OscP5(this, 6880);
  myRemoteLocation = new NetAddress("localhost", 12000); 
  myRemoteLocation2 = new NetAddress("localhost", 16000); 

  // --- FISICA ---
  Fisica.init(this);

  // --- WORLD ---
  world = new FWorld(0, 0, MWidth, MHeight);
  world.setGravity(0, 100);
  
  // Read in the last used points
  String vec[] = loadStrings("positions.txt");
  // The file holds alternating x and y lines in world units; each pair is scaled to screen pixels
  // and an odd trailing line is ignored. MScale must already be set above, or every vertex would
  // collapse to 0.
  for (int i = 0; i < vec.length/2; i++) {
    float xx = PApplet.parseFloat(vec[i * 2]);
    float yy = PApplet.parseFloat(vec[i * 2 + 1]);
    Vshape.add(new Vert(xx * MScale, yy * MScale));
  }
}

public synchronized void draw() {
  background(0);

  // Boxtrains 
  rectMode(CENTER);
  fill(0.0f, 0.0f, 0.0f);
  // Walls are rebuilt every frame so slider moves take effect; removing the previous one first
  // keeps a single left wall in the world.
  world.remove(bl);
  
  float cfill = 0.0f;
  // With the bground toggle on, walls are red in both the physics fill and the drawing; otherwise
  // black.
  if (bground) {
      cfill = 255.0f;
      fill(255.0f, 0.0f, 0.0f);      
  }

  // A 200-wide box centred 100 left of left puts its right edge at x = left; with left = 330 it
  // spans 130 to 330.
  bl = new FBox(200, MHeight);
  bl.setPosition(0+left-100, MHeight/2);
  bl.setStatic(true); // Static prevents box from moving
  bl.setRestitution(0);
  bl.setGrabbable(true);
  bl.setNoStroke();
  bl.setFill (cfill, 0.0f, 0.0f);
  world.add(bl); 
  rect((left-100) * MScale, MHeight * MScale/2, 200 * MScale, MHeight * MScale);
      
  world.remove(br);
  br = new FBox(200, MHeight);
  // Mirror of the left wall: centred at MWidth - right + 100, so with right = 228 its left edge is
  // at 4892.
  br.setPosition(MWidth-right+100, MHeight/2);
  br.setStatic(true); // Static prevents box from moving
  br.setRestitution(0);
  br.setGrabbable(true);
  br.setNoStroke();
  br.setFill(cfill, 0.0f, 0.0f);
  
  world.add(br); 
  rect((MWidth-right+100) * MScale, MHeight * MScale/2, 200 * MScale, MHeight * MScale);


  // ---- UPDATE WORLD ----
  for (int i = 0; i < deleteP.size(); i++) {
    // deleteP holds the ground polygon added last frame; removing it here leaves only the newly
    // built polygon in the world.
    FBody oldPoly = deleteP.get(i);
    world.remove(oldPoly);
    deleteP.remove(i);
  }
  fill(255.0f, 0.0f, 0.0f);
  
  fill(0);
  // Draw ancestor polygon
  noStroke();
  OscMessage myMessage2 = new OscMessage("/points1");
  // The leading value is (vertex count + 2) * 2, e.g. 24 for 10 vertices; it is followed by the
  // pair 0, height and then each vertex's world x and y.
  myMessage2.add((Vshape.size() + 2) * 2);
  
  myMessage2.add(0);
  myMessage2.add(height);

  poly = new FPoly();
  poly.setStrokeWeight(0);
  if (vertices_on) {
    poly.setFill(20);
  } else {
    poly.setFill(0);
  }
  // Static, so the shape acts as fixed ground that bodies land and slide on.
  poly.setStatic(true);
  poly.setRestitution(0);

  fill(0f, 0f, 0f);
  if (bground) {
      fill(255.0f, 0.0f, 0.0f);
  }
  
  beginShape();
  for (int i = 0; i < Vshape.size(); i++) {
    Vert v = Vshape.get(i);
    if (draw_on ) vertex(v.xpos, v.ypos);
    // Vertices are stored in screen pixels; dividing by MScale converts them to world units for
    // the physics and the message.
    poly.vertex(v.xpos / MScale, v.ypos / MScale);
    myMessage2.add(v.xpos / MScale);
    myMessage2.add(v.ypos / MScale);
  }

  endShape(CLOSE);
  
  oscP5.send(myMessage2, myRemoteLocation2);
  deleteP.add(poly);
  // Added before the world steps, so this frame's collisions use the current shape.
  world.add(poly);

  // ---- FISICA ----
  world.step(); 
  // ----  Ancestor point handles ----
  if (vertices_on && draw_on) {
    for (int i = 0; i < Vshape.size(); i++) {
      Vert v = Vshape.get(i);
      v.display();
      fill(255);
      // Labels each handle with its list index, the order that defines the polygon's edges.
      text(i, v.xpos+10, v.ypos+10);
    }
  }
  
  //Add objects
  if ((frameCount % 350 == 0) || (frameCount == 1) ){
    // A body appears on the first frame and then every 350 frames, a circle or a box with equal
    // odds.
    float ra = random(0, 1); 
    if (ra < 0.5f) {
      NewCircle();
    } else {
      NewRect();
    }
  } 
  // Over 200 objects, the oldest is removed at most once every 101 frames, since dct2 must exceed
  // 100 and is reset after each removal.
  if (objects.size() > 200 && dct2 > 100) {
    RemoveObject();
    dct2 = 0;
  }
  dct2++;

  // Object duration
  dct++;
  // Every dlimit frames the oldest object goes; the next wait is 50 to 3000 frames while fewer
  // than 50 objects exist, but only 50 to 500 once there are 50 or more, so crowded scenes drain
  // faster.
  if (dct > dlimit) {
    dct = 0; 
    if (objects.size() < 50) {
      dlimit = random(50.0f,3000.0f);
    } else {
      dlimit = random(50.0f,500.0f);
    }
    
    if ( objects.size() > 0) {
      RemoveObject();
    }
  }

  // Eight ints per object, in objects order: x, y, width, height (0 for circles), rotation in
  // radians times 1000, and R, G, B; 3 objects give 24 values.
  IntList pos = new IntList();
  for (int i = 0; i < objects.size(); i++) {
    FBody c = objects.get(i);
    pos.append(PApplet.parseInt(c.getX() )); // Outputs the position of object
    pos.append(PApplet.parseInt(c.getY() )); // Outputs the position of object
    PVector sz = Bsize.get(i);
    pos.append(PApplet.parseInt(sz.x));  // Outputs the width of the object
    pos.append(PApplet.parseInt(sz.y));  // Outputs the height of the object
    // Scaling by 1000 before truncating keeps three decimals of the angle; 1.2345 rad is sent as
    // 1234.
    float r = 1000.0f * c.getRotation();
    pos.append(PApplet.parseInt(r));     // Outputs the rotation of object
    PVector cc1 = colors.get(i);
    pos.append(PApplet.parseInt(cc1.x));   // Outputs the color of object
    pos.append(PApplet.parseInt(cc1.y));   // Outputs the color of object
    pos.append(PApplet.parseInt(cc1.z));   // Outputs the color of object
    fill(c.getFillColor());
    
    if (draw_on ) {
    // Circles are drawn with sz.x as the diameter; boxes are moved and rotated to the body's pose
    // and drawn centred.
    if (sz.y == 0) {
      circle(c.getX() * MScale, c.getY() * MScale, sz.x * MScale);
    } else {
      pushMatrix();
      translate(c.getX() * MScale, c.getY() * MScale);
      rotate(c.getRotation());
      rectMode(CENTER);
      rect(0, 0, sz.x * MScale, sz.y * MScale); 
      popMatrix();
    }
    }
    
    // Color option
    // To change, hit c
    
    if (cdisplay) { 
      // This fill is read back by getFillColor on the next frame, so toggling with 'c' changes the
      // drawn colour one frame later.
      c.setFill (cc1.x, cc1.y, cc1.z);
    } else {
      c.setFill (255.0f, 255.0f, 255.0f);
    }      
  }      

  //Pos of objects
  OscMessage myMessage = new OscMessage("/points2");
  // The first value is the count of ints that follow.
  myMessage.add(pos.size());
  for (int j = 0; j < pos.size(); j++) {
    myMessage.add(pos.get(j));
  }

  // sending osc message to a the remote location
  oscP5.send(myMessage, myRemoteLocation);
  fill(255);

  // Frame rate display    
  text("FRAME RATE: " + frameRate, 40, height-50);
}

// ------- END OF DRAW FUNCTION ----------

// ------- KEY PRESSES FUNCTIONS ---------
public synchronized void keyPressed() {
  if ((key == 'd') && (objects.size() > 0)) { //d for delete
    RemoveObject();
  }
  if (key == 's') {
    float ra = random(0, 1); 
    if (ra < 0.5f) {
      NewCircle();
    } else {
      NewRect();
    }
  }
  if (key == 'a') {
    NewRect(); //Add rectangles
  }
  if (key == 'c') { //Toggle color
    if (cdisplay) {
      cdisplay = false;
    } else {
      cdisplay = true;
    }
  }
  if (key == '+') {
    // Finds the vertex nearest the mouse among those left of it, skipping the last vertex, and
    // inserts the new vertex before it. Index 0 doubles as none found, so no vertex can be
    // inserted at the front.
    int index = 0;
    float dist = 9999;
    for ( int i = 0; i < Vshape.size() - 1; i++ ) {
      Vert v = Vshape.get(i); 
      float dd = dist( v.xpos, v.ypos, mouseX, mouseY );
      if ((mouseX > v.xpos) && (dd < dist)) {
        dist = dd;
        index = i;
      }
    }
    println(index);
    if (index > 0) {
      Vshape.add(index, new Vert(mouseX, mouseY));
    }
  }
  if (key == '-') {
    // Deletes every selected vertex; stepping i back after a removal keeps the vertex shifted into
    // slot i from being skipped.
    for (int i = 0; i < Vshape.size(); i++) {
      Vert v = Vshape.get(i);
      if (v.drag) {
        Vshape.remove(i);
        i--;
      }
    }
  }

  if (key == CODED) {
    // Arrow keys nudge all selected vertices by the movement slider's value in screen pixels, 0.25
    // by default.
    if (keyCode == UP) {
      for (int i = 0; i < Vshape.size(); i++) {
        Vert v = Vshape.get(i);  
        if (v.drag ) {
          v.ypos -= movement;
        } 
      }
    } else if (keyCode == DOWN) {
      for (int i = 0; i < Vshape.size(); i++) {
        Vert v = Vshape.get(i);  
        if (v.drag ) {
          v.ypos += movement;
        } 
      }
    } else if (keyCode == LEFT) {
      for (int i = 0; i < Vshape.size(); i++) {
        Vert v = Vshape.get(i);  
        if (v.drag ) {
          v.xpos -= movement;
        } 
      }
    } else if (keyCode == RIGHT) {
      for (int i = 0; i < Vshape.size(); i++) {
        Vert v = Vshape.get(i);  
        if (v.drag ) {
          v.xpos += movement;
        } 
      }
    }
  }
}

// PRINT POSITIONS:
public void PrintPts() {
  // The first call is skipped; later calls overwrite the file with every vertex converted back to
  // world units, the format setup reads.
  if (bcount > 0) {
    output = createWriter("data/positions.txt");
    for (int i = 0; i < Vshape.size(); i++) {
      Vert v = Vshape.get(i);
      output.println(v.xpos / MScale);
      output.println(v.ypos / MScale);
    }
    output.flush(); // Writes the remaining data to the file
    output.close(); // Finishes the file
  }
  bcount++;
}

// -------- SERIAL EVENT FUNCTION ---------

// The serial port calls this on its own thread, so it holds the sketch's lock, as draw and
// keyPressed do, while it changes the object lists and the world.
public synchronized void serialEvent(Serial myPort) {
  myString = myPort.readString();
  ct ++;
  println(myString);
  
  // A line starting with '1' adds one random body while colors holds fewer than object_limit
  // entries; '2' removes the oldest body if any.
  if (myString.charAt(0) == '1') {
    for (int i = 0; i < 1; i++) {
      float ra = random(0, 1); 
      if (ra < 0.5f) {
        if (colors.size() < object_limit) { // object limit
          NewCircle(); 
        }
      } else {
        if (colors.size() < object_limit) { // object limit
          NewRect();
        }
      }
    }
  }
  if (myString.charAt(0) == '2') {
    for (int i = 0; i < 1; i++) {
      if ( objects.size() > 0) {
          RemoveObject();
      }
    }
  }
}


float movement = 0.25f;
boolean multipts = true;
public void controls() {
  cp5 = new ControlP5(this);
  // ControlP5 binds each controller by name to the sketch field or method of that name, so these
  // controls write movement, multipts, bground, vertices_on, left and right, and the button calls
  // PrintPts.
  cp5.addSlider("movement").setPosition(40, 300).setRange(0, 1).setSize(200, 20).setValue(0.25f)
  .setColorForeground(color(20, 200, 200)).setColorLabel(color(255)).setColorBackground(color(70, 70, 70)).setColorValue(color(0, 0, 0)).setColorActive(color(0, 255, 255));


cp5.addToggle("multipts").setPosition(40, 350).setSize(20, 20).setValue(true)
  .setColorForeground(color(20, 200, 200)).setColorLabel(color(255)).setColorBackground(color(70, 70, 70)).setColorValue(color(0, 0, 0)).setColorActive(color(0, 255, 255));

cp5.addButton("PrintPts").setValue(0).setPosition(80, 350).setSize(80, 20).setColorForeground(color(20, 200, 200)).setColorLabel(color(255)).setColorBackground(color(70, 70, 70)).setColorValue(color(0, 0, 0)).setColorActive(color(0, 255, 255));
cp5.addToggle("bground").setPosition(40, 400).setSize(20, 20).setValue(true)
  .setColorForeground(color(20, 200, 200)).setColorLabel(color(255)).setColorBackground(color(70, 70, 70)).setColorValue(color(0, 0, 0)).setColorActive(color(0, 255, 255));

cp5.addToggle("vertices_on").setPosition(40, 450).setSize(20, 20).setValue(true)
  .setColorForeground(color(20, 200, 200)).setColorLabel(color(255)).setColorBackground(color(70, 70, 70)).setColorValue(color(0, 0, 0)).setColorActive(color(0, 255, 255));


cp5.addSlider("left").setPosition(40, 490).setRange(0, 400).setSize(200, 20).setValue(330)
  .setColorForeground(color(20, 200, 200)).setColorLabel(color(255)).setColorBackground(color(70, 70, 70)).setColorValue(color(0, 0, 0)).setColorActive(color(0, 255, 255));

cp5.addSlider("right").setPosition(40, 530).setRange(0, 280).setSize(200, 20).setValue(228)
  .setColorForeground(color(20, 200, 200)).setColorLabel(color(255)).setColorBackground(color(70, 70, 70)).setColorValue(color(0, 0, 0)).setColorActive(color(0, 255, 255));
}

boolean bground = true;
public void NewCircle() {
  // The size is the circle's diameter; storing 0 as the height marks it as a circle for draw.
  float sz = random(30, 180);
  Bsize.add(new PVector(sz, 0, 0));

  FCircle b = new FCircle(sz);
  // x keeps the whole circle inside the spawn margins, e.g. sz = 100 gives 480 to 4750; y = 50
  // starts it near the top with a downward push.
  b.setPosition(random(edgedropL + sz/2, MWidth - sz/2 - edgedropR), 50);

  b.setVelocity(0, 100);
  b.setRestitution(0.7f);
  b.setDamping(0.01f);
  b.setNoStroke();
  float R = random(255.0f); 
  float G = random(255.0f); 
  float B = random(255.0f);  
  int i = 0; 
  // Reject colors where all channels are dark
  while (i < 1) {
    R = random(255.0f); 
    G = random(255.0f); 
    B = random(255.0f); 
    int c = 0;
    if (R < 30.0f) {
      c++;
    }
    if (G < 30.0f) {
      c++;
    }
    if (B < 30.0f) {
      c++;
    }

    if (c < 3) {
      i = 2;
    }
  }

  colors.add(new PVector(R, G, B));
  b.setFill (R, G, B);
  objects.add(b);
  world.add(b);
}

//CREATE NEW SQUARE VECTOR 
public void NewRect() {
  float w = random(20, 180);
  float h = random(20, 180);
  Bsize.add(new PVector(w, h, 0));

  FBox b = new FBox(w, h);
  b.setPosition(random(0+w/2+edgedropL, MWidth-w/2-edgedropR), 50);
  b.setVelocity(0, 100);
  b.setRestitution(0.7f);
  b.setDamping(0.01f);
  b.setNoStroke();
  float R = random(255.0f); 
  float G = random(255.0f); 
  float B = random(255.0f);  
  int i = 0; 
  // FORMAT CHECK FOR DARKNESS
  while (i < 1) {
    // Same rejection as in NewCircle: repeats while all three channels are below 30.
    R = random(255.0f); 
    G = random(255.0f); 
    B = random(255.0f);  
    int c = 0;
    if (R < 30.0f) {
      c++;
    }
    if (G < 30.0f) {
      c++;
    }
    if (B < 30.0f) {
      c++;
    }

    if (c < 3) {
      i = 2;
    }
  }

  colors.add(new PVector(R, G, B));
  b.setFill (R, G, B);
  objects.add(b);
  world.add(b);
}


// --------  REMOVE OBJECT ----------
public void RemoveObject() {
  // objects, colors and Bsize are parallel lists, so all three must drop the same index. The
  // caller must ensure objects is non-empty.
  int ind = 0; // always removes the oldest object
  FBody c = objects.get(ind);
  objects.remove(ind);
  colors.remove(ind);
  Bsize.remove(ind);
  // Removing from the lists alone would leave the body colliding in the world but no longer drawn
  // or reported.
  world.remove(c);
}


// ---------- VERTEX CLASS --------------
class Vert {
  /**
   * Position in screen pixels, not world units.
   */
  float xpos, ypos;
  /**
   * Set by mouse clicks; selected vertices move with the arrow keys and are deleted by '-'.
   */
  boolean drag = false;

  Vert(float x, float y) {
    xpos = x;
    ypos = y;
  }

  public void display() {
    fill(200);
    // Grey by default, darker under the mouse, green when selected; selection wins because it is
    // applied last.
    if (dist(mouseX, mouseY, xpos, ypos) < 5) {
      fill(150);
    }
    if (drag) { 
      fill(0, 255, 0);
    }
    noStroke();
    ellipse(xpos, ypos, 10, 10);
  }
}


// --------- MOUSE PRESSES ------------

public void mousePressed() {
  // All dragging is done here
  for (int i = 0; i < Vshape.size(); i++) {
    Vert v = Vshape.get(i);  
    // With multipts off, a click clears every vertex farther than 5 pixels away, but only when
    // mouseY is under 250; clicks lower in the window, where the controls sit from y 300, keep the
    // selection.
    if (!multipts) { //when false no multiple drags
      if ((dist(mouseX, mouseY, v.xpos, v.ypos) > 5) && mouseY < 250) {
        v.drag = false;
      }
    }
    // A click within 5 pixels selects the vertex; with multipts on, nothing here deselects one.
    if (dist(mouseX, mouseY, v.xpos, v.ypos) < 5) { //if within 5 pixels grab the dot
      v.drag = true;
    }
  }
}

public void mouseReleased() {
}
  /**
   * This window size sets width and hence MScale in setup.
   */
  public void settings() { size(1800, 630); }
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "BounceBounce_v10" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
