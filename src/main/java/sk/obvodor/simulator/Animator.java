/*
 * Connects to a turtle simulator and renders what it reports. A TCP link loads the initial
 * turtles, desk bitmap and shapes, then streams desk, clear, turtle and remove commands. UDP
 * carries timed move datagrams and echo replies to this side's pings; the echoes estimate the
 * offset between simulator and local clocks. Moves are queued by timestamp and replayed by a delay
 * thread once local time reaches timestamp plus offset plus the user delay. Each update changes
 * shared maps under their own monitors and then runs the listener, while paint draws the scaled
 * desk, shapes and turtles; the constructor builds sockets and threads, start launches them and
 * destroy stops them.
 */
package sk.obvodor.simulator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Animator {
  /**
   * UDP receive timeout in ms; each expiry lets UDPReceiverThread recheck the termination flag and
   * the echo timeout instead of blocking forever.
   */
  static final int     RECV_TIMEOUT         = 1000;
  static final long    PING_PERIOD          = 1000;
  /**
   * When no echo has arrived for longer than this many ms, the UDP thread logs a single
   * connectivity message, and logs again only once an echo returns.
   */
  static final long    ECHO_TIMEOUT         = 5000;
  /**
   * Only this many recent ping send times are kept, so an echo for an older ping id finds no stamp
   * and is ignored.
   */
  static final int     PING_STAMPS_LIMIT    = 10;
  static final int     TURTLE_DIAMETER_MM    = 210;
  static final int     TURTLE_WHEELDST_MM   = 180;
  static final int     TURTLE_TURN360_STP    = 2880;
  static final int     WHEEL_DIAMETER_MM    = 50;
  // length of one step in mm
  static final double  TURTLE_STEP_MM       = 0.19634954084936207;
  /**
   * Sizes from here on are in desk units, the unit of turtle positions; getTurtlePositions
   * multiplies positions by TURTLE_STEP_MM to report millimetres.
   */
  static final double  TURTLE_DIAMETER      = 1069.5212175775366;
  static final double  TURTLE_RADIUS        = TURTLE_DIAMETER / 2.0;
  static final double  WHEEL_DISTANCE       = 916.7324722093172;
  static final double  WHEEL_DIAMETER       = 254.64790894703253;
  static final int     LAB_WIDTH_MM         = 1500;
  static final int     LAB_HEIGHT_MM        = 1200;             
  /**
   * Desk extent in desk units; the constructor derives the scale from it and uses LAB_HEIGHT to
   * flip the y axis.
   */
  static final double  LAB_WIDTH            = 7639.437268410977;
  static final double  LAB_HEIGHT           = 6111.549814728781;
  static final int     DESK_IMG_WIDTH       = 1500;  // px
  // must be DESK_IMG_WIDTH/LAB_WIDTH_MM == DESK_IMG_HEIGHT/LAB_HEIGHT_MM
  static final int     DESK_IMG_HEIGHT      = 1200;

  /**
   * Sensor centres relative to the turtle centre, in desk units, drawn after the turtle's
   * rotation; paint reads exactly indexes 0 to 5.
   */
  static final Point2D.Double SENSOR_POS[] = {
    new Point2D.Double(458.3662361046586, -178.25353626292278),
    new Point2D.Double(0.0, -494.0169433572431),
    new Point2D.Double(-458.3662361046586, -178.25353626292278),
    new Point2D.Double(-458.3662361046586, 178.25353626292278),
    new Point2D.Double(0.0, 494.0169433572431),
    new Point2D.Double(458.3662361046586, 178.25353626292278)
  };

  static final Color DESK_BACKGROUND = Color.lightGray;
  static final Color LINE_COLOR = Color.darkGray;

  /**
   * Null means paint leaves the area around the desk unfilled.
   */
  final Color OUTER_BACKGROUND;

  /**
   * Run after every state change, always from a worker thread rather than the caller's thread.
   */
  Runnable       listener;
  int            fullWidth;
  int            fullHeight;
  int            deskWidth;
  int            deskHeight;
  InetAddress    simulatorAddr;
  int            simulatorPort	= 35753;
  volatile Socket tcpSocket;
  DatagramSocket udpSocket;
  Object         tcpSendMonitor;
  Object         udpSendMonitor;

  /**
   * Maps a simulator timestamp (Long, ms) to a Vector of MovementData for that instant; its
   * monitor also guards delay and lastMovement and is the wait/notify object of DelayThread.
   */
  SortedMap  movements     = new TreeMap();
  /**
   * Extra ms added to each movement's replay time; setDelay keeps it at least 1.
   */
  int        delay         = 1;
  /**
   * Timestamp of the last replayed batch; the UDP thread drops moves older than this, and the
   * initial minimum accepts any move.
   */
  long       lastMovement  = Long.MIN_VALUE;
  /**
   * Local ms minus simulator ms; it stays at Long.MAX_VALUE until the first matched echo, and
   * until then DelayThread replays nothing.
   */
  long       timeDiff      = Long.MAX_VALUE;
  Object     timeDiffMonitor = new Object();
  /**
   * Ping id to local send time in ms, guarded by its own monitor.
   */
  SortedMap  pingTimeStamps = new TreeMap();
  /**
   * Turtle id (Integer) to TurtleData, guarded by its own monitor; the TreeMap keeps ids
   * ascending.
   */
  Map        turtles       = new TreeMap();
        
  /**
   * Maps desk units to panel pixels with the desk centred in the full area.
   */
  AffineTransform coordsTransformCentered;
  /**
   * Maps desk units to pixels of deskImage, flipping y so that desk y grows upward on screen.
   */
  AffineTransform coordsTransformTopLeft;
  double          scale;
  /**
   * Desk bitmap scaled to deskWidth by deskHeight; its monitor also guards mergedImage and is
   * always taken before the drawingShapes monitor.
   */
  BufferedImage   deskImage;
  /**
   * Copy of deskImage with the finished shapes burned in; paint draws this, not deskImage.
   */
  BufferedImage   mergedImage;
  /**
   * Shape id to the shape a turtle is still drawing; its monitor also guards finishedShapes and
   * mergedShapes.
   */
  Map             drawingShapes   = new TreeMap();
  /**
   * Shapes no longer being drawn, waiting for paint to burn them into mergedImage.
   */
  Collection      finishedShapes  = new Vector();
  /**
   * Shapes already burned into mergedImage; DeskUpdate moves them back to finishedShapes so they
   * are redrawn over a new desk bitmap.
   */
  Collection      mergedShapes    = new Vector();
  
  boolean         termFlag	    = false;
  Object          termMonitor     = new Object();
  
	/**
	 * Worker loops poll this flag at the top of each pass; reading it under termMonitor makes
	 * destroy's write visible to them.
	 */
	boolean terminating()
	{
		boolean termState;

		synchronized(termMonitor)
		{	termState = termFlag;	}
		
		return termState;
	}
  
  /**
   * Position in desk units and heading in radians; shape holds the id of the shape being drawn, or
   * 0 for none, and identify caches the outline of the id label.
   */
  class TurtleData
  {
    int     id;
    int     type;
    int     shape;
    Color   color;
    double  xpos;
    double  ypos;
    double  heading;
    Shape   identify;
  }

  /**
   * One timed move: the simulator timestamp in ms, the turtle's new pose and, optionally, the
   * shape it is drawing.
   */
  class MovementData
  {
    long          timestamp;
    TurtleData    turtle;
    DrawingShape  shape;
  }
  
  /**
   * Shape geometry in desk units; the stroke width is already divided by scale, so it draws at the
   * received width in pixels.
   */
  class DrawingShape 
  {
    int      id;
    Shape    shape;
    Color    color;
    Stroke   stroke;
  }
  
  //
  // Logging:
  //
  public static class Logger
  {
  	
    /**
     * The default logger prints to standard error; log(Exception, Object) prints the message
     * before the stack trace.
     */
    public void log(Object o)
    { System.err.println(o); }

    public void log(Exception e)
    { e.printStackTrace(System.err); }
  	
    public void log(Exception e, Object o)
    { log(o); log(e); }
  }
  
  private Logger logger;
  
  /**
   * Creates a new Animator.
   * @param destHostName the host where the simulator is running
   * @param l listener to report the conditions the desk is redrawn
   * @param width the width of the desk image (px)
   * @param height the height of the desk image (px)
   * @param bkgColor the background color for the area
   * outside of the desk
   * @param log the logger, or null for the default one
   */
  public Animator(String destHostName,
		  Runnable l,
		  int width, int height,
                  Color bkgColor,
                  Logger log)
  {
    // destHostName is "host" or "host:port"; for example "localhost:4000" uses port 4000 and
    // "localhost" keeps 35753. More than one colon is rejected, and a non-numeric port throws
    // NumberFormatException.
    logger = (log != null) ? log : new Logger();
    String[] destinationAndPort = destHostName.split(":");
    
    if (destinationAndPort.length > 2)
      throw new IllegalArgumentException("Invalid host");
    	
    try {
      simulatorAddr = InetAddress.getByName(destinationAndPort[0]);
    } catch(UnknownHostException e) {
      throw new IllegalArgumentException("Unknown host");
    }
    
    if (destinationAndPort.length == 2)
      simulatorPort = Integer.parseInt(destinationAndPort[1]);

    fullWidth  = width;
    fullHeight = height;
    OUTER_BACKGROUND = bkgColor;
		
    listener = l;

    // Fits the desk into the area while keeping its aspect ratio. For 800 by 800: 800/7639.44 ≈
    // 0.1047 and 800/6111.55 ≈ 0.1309, so scale ≈ 0.1047, giving deskWidth 800 and deskHeight 640.
    scale = Math.min(fullWidth / LAB_WIDTH , fullHeight / LAB_HEIGHT); 
    deskWidth  = (int) Math.round(scale * LAB_WIDTH);
    deskHeight = (int) Math.round(scale * LAB_HEIGHT);
		
    // Since the translation is applied to the point first, (x, y) maps to (scale·x,
    // scale·(LAB_HEIGHT − y)); desk y 0 lands on the bottom pixel row and LAB_HEIGHT on the top
    // row.
    coordsTransformTopLeft = new AffineTransform();
    coordsTransformTopLeft.scale(scale, -scale);
    coordsTransformTopLeft.translate(0.0, -LAB_HEIGHT);
    // Adds the centring offset in front; in the 800 by 800 case that offset is (0, 80).
    coordsTransformCentered = new AffineTransform();		
    coordsTransformCentered.translate((fullWidth - deskWidth) / 2.0,
      (fullHeight - deskHeight) / 2.0);		
    coordsTransformCentered.concatenate(coordsTransformTopLeft);
		
    // The desk shows plain background until the first DeskUpdate replaces it.
    deskImage = new BufferedImage(deskWidth, deskHeight, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = deskImage.createGraphics();
    g2.setPaint(DESK_BACKGROUND);
    g2.fill(new Rectangle(0, 0, deskWidth, deskHeight));
    resetMergedImage();
		
    tcpSocket       = null;
    tcpSendMonitor  = new Object();

    try {
      // Connecting fixes the remote end, so the pinger can send packets without an address, and
      // receives then come only from the simulator.
      udpSocket = new DatagramSocket();
      udpSocket.connect(simulatorAddr, simulatorPort);
      udpSocket.setSoTimeout(RECV_TIMEOUT);
    } catch (SocketException e) {
      throw new RuntimeException("Failed to create the UDP socket!");
    }

    udpSendMonitor = new Object();

    // Set up the worker threads; start() launches them

    threads.add(new TCPReceiverThread(this));
    // The threads are only created here; start must be called once, because starting a Thread
    // twice throws IllegalThreadStateException.
    threads.add(new UDPReceiverThread(this));
    threads.add(new PingerThread(this));
    threads.add(new DelayThread(this));
  }

  /**
   * Field initializers run before the constructor body, so this list already exists when the
   * constructor fills it, even though it is declared below.
   */
  private Collection threads = new ArrayList(4);
  
  public void start()
  {
  	for (Iterator i = threads.iterator(); i.hasNext();)
  		((Thread)i.next()).start();
  }
  
  /**
   * The flag is set first so that threads woken by the closed sockets, the notify or the interrupt
   * exit instead of retrying. Closing the sockets unblocks pending reads and receives, notify
   * wakes a waiting DelayThread, and the interrupt ends sleeps.
   */
  public void destroy()
  {
  	synchronized(termMonitor)
  	{	termFlag = true; }
  	
  	synchronized (tcpSendMonitor) {
  		if (tcpSocket != null) {
  			try {
  				tcpSocket.close();
  			} catch (Exception e) {}
  		}
  	}
  	
  	synchronized (udpSendMonitor) {
  		if (udpSocket != null) {
  			try {
  				udpSocket.close();
  			} catch (Exception e) {}
  		}
  	}
  	
  	synchronized(movements)
  	{	movements.notify(); }
  	
  	for (Iterator i = threads.iterator(); i.hasNext();)
  		((Thread)i.next()).interrupt();
  }

  /**
   * Copies deskImage pixel for pixel into mergedImage. On the first call mergedImage is null, so
   * filter allocates it; later calls reuse it. Any shapes burned in before are wiped, so callers
   * must also move or clear the shape lists.
   */
  private void resetMergedImage() {
    mergedImage = new AffineTransformOp(new AffineTransform(), AffineTransformOp.TYPE_NEAREST_NEIGHBOR)
      .filter(deskImage, mergedImage);
  }

  /**
   * The notify makes DelayThread recompute its deadline with the new delay; zero or a negative
   * value becomes 1.
   */
  public void setDelay(int delay)
  {
    synchronized(movements) {
      this.delay = Math.max(delay, 1);
      movements.notify();
    }
  }

  public int getDelay()
  {  synchronized(movements) { return delay; } }
	
  /**
   * Panel rectangle covered by the desk image; in the 800 by 800 case it is (0, 80, 800, 640).
   */
  public Rectangle2D getDeskBounds() {
    return new Rectangle2D.Double((fullWidth - deskWidth) / 2.0, (fullHeight - deskHeight) / 2.0,
                  deskWidth, deskHeight);
  }
	
  /**
   * Ids come out in ascending order, because turtles is a TreeMap keyed by Integer.
   */
  public int[] getTurtleIds() {
    int[] ids;
    
    synchronized (turtles) {
      ids = new int[turtles.size()];
      int i = 0;
      for (Iterator it = turtles.values().iterator(); it.hasNext(); )
        ids[i++] = ((TurtleData) it.next()).id;
    }
    
    return ids; 
  }
	
  /**
   * Each row holds x mm, y mm and the heading as received, in the same id order as getTurtleIds
   * when nothing changes between the two calls.
   */
  public double[][] getTurtlePositions() {
    double[][] positions;
    
    synchronized (turtles) {
      positions = new double[turtles.size()][3];
      int i=0;
      for (Iterator it = turtles.values().iterator(); it.hasNext(); i++) {
        TurtleData turtle = (TurtleData) it.next();
        positions[i][0] = turtle.xpos * TURTLE_STEP_MM;		  								
        positions[i][1] = turtle.ypos * TURTLE_STEP_MM;
        positions[i][2] = turtle.heading;
      }
    }
    
    return positions;
  }

  //
  // Thread that's purpose is to send pings to the simulator.
  // Ping packet contains a sequential number which is used
  // to match the replies.
  //
  static class PingerThread extends Thread {
    private final Animator animator;
	
    public PingerThread(Animator a) {
      super("Animator/PingerThread");
      animator = a;
      setDaemon(true);
    }
	
    /**
     * Sends "ping\n<id>\n" once per period and records its send time. The stamp is stored before
     * sending so that an echo cannot arrive before its stamp. The id advances even after an error
     * or interrupt.
     */
    public void run() {
      long pingId = 1;
		
      while (true) {
        try {
          if (animator.terminating())
            return;
				
          long pingTimeStamp = System.currentTimeMillis();
          String pingMessage = "ping\n" + pingId + "\n";
          // The message is ASCII, so its string length equals its byte count.
          DatagramPacket pingPacket = new DatagramPacket(pingMessage.getBytes(), pingMessage.length());
		
          // add the current timestamp to the list
          synchronized(animator.pingTimeStamps) {
            animator.pingTimeStamps.put(new Long(pingId), new Long(pingTimeStamp));
            // TreeMap order makes firstKey the oldest ping id, so the oldest stamp is dropped.
            if (animator.pingTimeStamps.size() > PING_STAMPS_LIMIT)
              animator.pingTimeStamps.remove(animator.pingTimeStamps.firstKey());
          }
        		
          animator.udpSocket.send(pingPacket);
        
          // An interrupt only ends this sleep early; the next pass checks terminating.
          Thread.sleep(PING_PERIOD);
        } catch(InterruptedException e) { 
        } catch (Exception e) {
          animator.logger.log("Error in Pinger thread: " + e);
        }
      	
        pingId++;
      }
    }
  } // class PingerThread

  /**
   * An unknown turtle is stored as the movement's data, without color or type. When a known
   * turtle's shape id changes, including to 0, its old shape moves from active to finished; for
   * example, going from shape 5 to shape 6 finishes 5 and activates 6, while shape 5 again just
   * replaces 5 with its longer geometry.
   */
  void moveTurtle(MovementData data)
  {
    Integer turtleId = new Integer(data.turtle.id);
    Integer removedShapeId = null;

    synchronized (turtles) {
      TurtleData oldData = (TurtleData)turtles.get(turtleId);
			
      if (oldData == null) {
        turtles.put(turtleId, data.turtle);
      } else {
        oldData.xpos     = data.turtle.xpos;
        oldData.ypos     = data.turtle.ypos;
        oldData.heading  = data.turtle.heading;
        
        if (oldData.shape != 0 && oldData.shape != data.turtle.shape)
          removedShapeId = new Integer(oldData.shape);
					
        oldData.shape    = data.turtle.shape;
      }
    }
		
    if (data.shape != null || removedShapeId != null) {
      synchronized(drawingShapes) {
        if (data.shape != null)
          drawingShapes.put(new Integer(data.shape.id), data.shape);
			
        if (removedShapeId != null) {
          Object removedShape = drawingShapes.remove(removedShapeId);
          if (removedShape != null)
            finishedShapes.add(removedShape);
        }
      }
    }
		
    // paint the turtle:
    listener.run(); 
  }

  /**
   * For a known turtle, only type and color are updated; its pose, its shape and the cached label
   * stay.
   */
  void addTurtle(TurtleData data)
  {
    Integer turtleId = new Integer(data.id);
		
    synchronized (turtles) {
      TurtleData oldData = (TurtleData) turtles.get(turtleId);
			
      if (oldData == null) {
        turtles.put(turtleId, data);
      } else {
        oldData.type  = data.type;
        oldData.color = data.color;
      }
    }
		
    listener.run(); 
  }

  /**
   * Reads seven lines in a fixed order: id, type, hex color without '#', x, y, heading and shape
   * id. A missing line makes a parse call throw.
   */
  TurtleData ParseTurtleData(DataInput in) throws IOException
  {
    TurtleData data = new TurtleData();
		
    data.id       = Integer.parseInt(in.readLine());
    data.type     = Integer.parseInt(in.readLine());
    data.color    = Color.decode("#" + in.readLine());
    data.xpos     = Double.parseDouble(in.readLine());
    data.ypos     = Double.parseDouble(in.readLine());
    data.heading  = Double.parseDouble(in.readLine());
    data.shape    = Integer.parseInt(in.readLine());
		
    return data;
  }
  
  /**
   * The timestamp is two lines combined as first × 1000 + second; for example "12" and "345" give
   * 12345. The line after the pose is "noshape" or a shape type, and a turtle with no shape gets
   * shape id 0.
   */
  MovementData ParseMovementData(DataInput in) throws IOException
  {
    MovementData data = new MovementData();
		
    data.turtle = new TurtleData();

    data.turtle.id                   = Integer.parseInt(in.readLine());
    data.timestamp                   = Long.parseLong(in.readLine()) * 1000;
    data.timestamp                  += Long.parseLong(in.readLine());
    data.turtle.xpos                 = Double.parseDouble(in.readLine());
    data.turtle.ypos                 = Double.parseDouble(in.readLine());
    data.turtle.heading              = Double.parseDouble(in.readLine());
    String shape = in.readLine();
    if (!shape.equals("noshape"))
      data.shape = ParseDrawingShape(shape, in);
    data.turtle.shape = (data.shape == null)? 0: data.shape.id;
		
    return data;
  }
	
  /**
   * Accepts only "line" and "arc", then reads id, color, stroke width and the coordinates.
   * Dividing the width by scale cancels the desk transform's scaling; for example, width 2 at
   * scale 0.1047 becomes about 19.1 desk units, which draws 2 px wide.
   */
  DrawingShape ParseDrawingShape(String shape, DataInput in) throws IOException
  {
    if (!shape.equals("line") && !shape.equals("arc"))
      throw new IOException("invalid shape: " + shape);

    DrawingShape shapeData = new DrawingShape();

    shapeData.id     = Integer.parseInt(in.readLine());
    shapeData.color  = Color.decode(in.readLine());
    shapeData.stroke = new BasicStroke((float)(Double.parseDouble(in.readLine()) / scale));

    if (shape.equals("line"))
    {
      double [] c = new double[4];
      for (int i=0; i < 4; ++i) 
        c[i] = Double.parseDouble(in.readLine());
      // The four values are x1, y1, x2 and y2.
      shapeData.shape = new Line2D.Double(c[0], c[1], c[2], c[3]);
    } else if (shape.equals("arc")) {
      double [] c = new double[5];
      for (int i=0; i < 5; ++i) 
        c[i] = Double.parseDouble(in.readLine());
      // The first two values are the centre and the third the radius, so the bounding box spans
      // centre ± radius. The last two are converted from radians to degrees as start and extent,
      // with the start shifted by −90°; for example, a start of 0 gives −90°.
      shapeData.shape = new Arc2D.Double(
        c[0] - c[2], c[1] - c[2],
        c[2] * 2.0 , c[2] * 2.0,
        -90.0 + c[3] * 180.0 / Math.PI, c[4] * 180 / Math.PI,
        Arc2D.OPEN);
    }
		
    return shapeData;
  }

  
  //
  // Thread that's purpose is to receive TCP packets from the simulator.
  //
  static class TCPReceiverThread extends Thread {
    private final Animator animator;

    public TCPReceiverThread(Animator a) {
      super("Animator/TCPReceiverThread");
      animator = a;
      setDaemon(true);
    }

    /**
     * Each pass connects if needed and then handles one command. On a new connection it sends the
     * local UDP port and reads the initial state: "turtle" blocks until "end", one desk bitmap,
     * then shapes until "end". Any failure closes the socket, clears the state and leads to a
     * reconnect.
     */
    public void run() {
	
      boolean simulatorUnreachable = false;

      try {
        for (;;) {
          //
          // Create socket to the simulator iff it is not open.
          //
          // If simulatorUnreachable is true, then we have already
          // reported the error to the user - don't print the error
          // on every retry.
          //
          // The send monitor is not held here: connecting and reading the initial state can take
          // long, and destroy needs the monitor to close the socket and so end them.
          {
            if (animator.terminating())
              return;
    	     
            if (animator.tcpSocket == null) {
              try {
                animator.tcpSocket = new Socket(animator.simulatorAddr, animator.simulatorPort);
                simulatorUnreachable = false;
              } catch (Exception e) {
                if (!simulatorUnreachable)
                  animator.logger.log("simulator unreachable");
                simulatorUnreachable = true;
                try {
                  Thread.sleep(1000);
                } catch (InterruptedException ee) {
                }
                continue;
              }

              try {
                animator.tcpSocket.getOutputStream().write(
                  ("view\n" + animator.udpSocket.getLocalPort() + "\n").getBytes());
                // read the initial state: turtles, desk, shapes
                DataInput in = new DataInputStream(animator.tcpSocket.getInputStream());
                String command;
                // Maps shape id to the turtle drawing it, to decide whether an initial shape is
                // still active; all turtles without a shape share key 0, and the last one wins.
                Map turtleByShape = new HashMap();
                while (!(command = in.readLine()).equals("end")) {
                  if (command.equals("turtle")) {
                    TurtleData t = animator.ParseTurtleData(in);
                    turtleByShape.put(new Integer(t.shape), t);
                    animator.addTurtle(t);
                  } else
                    throw new IOException("invalid turtle data: " + command);
                }
                // The desk bitmap follows the turtle list directly, with no command word.
                animator.DeskUpdate(in);
                while (!(command = in.readLine()).equals("end")) {
                  DrawingShape shape = animator.ParseDrawingShape(command, in);
                  synchronized (animator.drawingShapes) {
                    // skip known shapes; a shape its turtle is still drawing stays active,
                    // the others are finished
                    Integer shapeId = new Integer(shape.id);
                    // Shapes already active, for instance ones received in a move datagram, are
                    // left as they are.
                    if (animator.drawingShapes.containsKey(shapeId))
                      continue;
                    TurtleData t = (TurtleData) turtleByShape.get(shapeId);
                    // A shape counts as active only when a turtle in the initial state is
                    // currently drawing it; every other shape goes to the finished list.
                    if (t != null && t.shape == shapeId.intValue())
                      animator.drawingShapes.put(shapeId, shape);
                    else
                      animator.finishedShapes.add(shape);
                  }
                  animator.listener.run();
                } 
              } catch(Exception e) {
                // The failed socket is dropped and the next pass retries after a second; turtles
                // already added stay.
                animator.logger.log(e, "simulator communication error");
                try { animator.tcpSocket.close(); } catch(Exception ee) {}
                animator.tcpSocket = null;
                try {
                  Thread.sleep(1000);
                } catch (Exception ee) {}
                continue;
              }
              animator.logger.log("connected to simulator");
            }
          }
            
          //
          // Try to receive data
          //
          try {
            DataInput in = new DataInputStream(animator.tcpSocket.getInputStream());
            String command = in.readLine();

            // check for TCP EOF
            if (command == null)
              throw new EOFException("EOF");

            if (command.equals("desk")) {
              animator.DeskUpdate(in);
            } else if (command.equals("clear")) {  // the desk was cleared
              // Locks deskImage before drawingShapes, the same order as paint and DeskUpdate;
              // keeping that order avoids deadlock.
              synchronized (animator.deskImage) {
                animator.resetMergedImage();
                synchronized (animator.drawingShapes) {
                  animator.drawingShapes.clear();
                  animator.finishedShapes.clear();
                  animator.mergedShapes.clear();
                }
              }
              animator.listener.run();
            } else if (command.equals("turtle")) {
              animator.addTurtle(animator.ParseTurtleData(in));
            } else if (command.equals("remove")) {
              Integer turtleId = new Integer(in.readLine()); 
              synchronized (animator.turtles) {
                animator.turtles.remove(turtleId);
              }
              animator.listener.run();
            } else {
              animator.logger.log("invalid command: " + command);
            }
  	    }	    
            catch(Exception e)
            {
              animator.logger.log("simulator connection closed");
              // close down the socket
              animator.logger.log("TCPReceiverThread error: " + e);
              // The socket is closed under the send monitor, the same one destroy uses; then
              // turtles and active and finished shapes are cleared, and the next pass reconnects
              // and reloads the initial state.
              synchronized(animator.tcpSendMonitor) {
                try { animator.tcpSocket.close(); } catch(Exception ee) {}
                animator.tcpSocket = null;
              }
              synchronized(animator.turtles)
              {
                animator.turtles.clear();
              }
              synchronized(animator.drawingShapes)
              {
                animator.drawingShapes.clear();
                animator.finishedShapes.clear();
              }
              animator.listener.run();
            }
          }
        } finally {
          // close socket on exit
          synchronized(animator.tcpSendMonitor) {
            // Whatever way run ends, the socket is closed and the field reset under the send
            // monitor.
            if (animator.tcpSocket != null)
              try { animator.tcpSocket.close(); } catch(Exception ee) {}
            animator.tcpSocket = null;
          }
        }
    }
  } // class TCPReceiverThread

  //
  // Thread that's purpose is to receive UDP packets from the simulator.
  //
  static class UDPReceiverThread  extends Thread
  {
    private final Animator animator;

    public UDPReceiverThread(Animator a)
    {
      super("Animator/UDPReceiverThread");
      animator = a;
      setDaemon(true);
    }

    public void run()
    {			
      // Create the bytearray only once
      DatagramPacket packet = new DatagramPacket(new byte[512], 512);
      long lastRecv = System.currentTimeMillis();
      long minDiff = Long.MAX_VALUE;
      boolean connectionFlag = false;
			
      for (;;) {
        try {
          if (animator.terminating())
            return;

          try {
            animator.udpSocket.receive(packet);
          } catch(InterruptedIOException e) {
            // A timeout only counts as a problem once no echo has arrived for ECHO_TIMEOUT ms;
            // either way the loop goes on to recheck termination.
            if ((lastRecv + ECHO_TIMEOUT) < System.currentTimeMillis()) {
              if (!connectionFlag) {
                connectionFlag = true;
                animator.logger.log("UDP connectivity problem");
              }
            }
            continue;
          } catch(SocketException e) {
            // On a connected socket, an unreachable simulator port can surface as this exception;
            // the thread ignores it and keeps waiting.
            if (e.getClass().getName().equals("java.net.PortUnreachableException"))
              continue;
            throw e;
          }

          DataInput in = new DataInputStream(
            new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
          String command = in.readLine();
          
          if (command == null) {
            animator.logger.log("received empty datagram");
            continue;
          }
			  	
          if (command.equals("echo")) {
            // An echo carries the ping id and the simulator time as two lines combined as seconds
            // × 1000 + the second value.
            long  pingRcv = System.currentTimeMillis();
            long  remoteId = Long.parseLong(in.readLine());
            long  remoteTime = Long.parseLong(in.readLine()) * 1000 + Long.parseLong(in.readLine());
            Long  pingSent;
					
            // get the timestamp at which the echo_id ping was sent
            synchronized(animator.pingTimeStamps) {
              pingSent = (Long)animator.pingTimeStamps.get(new Long(remoteId));
            }
					
            if (pingSent != null) {
              // Only a strictly shorter round trip replaces the estimate, and minDiff is never
              // reset. For example, sent at 1000 and received at 1040 with remote time 500000,
              // rcvTime is 1020 and timeDiff is −498980.
              if ((pingRcv - pingSent.longValue()) < minDiff) {
                minDiff = (pingRcv - pingSent.longValue());

                // the echo with the shortest round trip gives the best estimate;
                // the remote time is taken to match the middle of the round trip

                long rcvTime = (pingSent.longValue() + pingRcv) / 2;
						
                synchronized(animator.timeDiffMonitor) {
                  animator.timeDiff = rcvTime - remoteTime;
                }

                // notify the DelayThread, in case it is waiting
                // for the first echo, to know when to pick instructions
                synchronized(animator.movements) {
                  animator.movements.notify();
                }
              }
            }
            // Any echo counts as a sign of life, even one without a matching stamp.
            lastRecv=pingRcv;
            if (connectionFlag) {
              connectionFlag = false;
              animator.logger.log("UDP connectivity recovered");
            }
          } else if (command.equals("move")) {
            MovementData movement = animator.ParseMovementData(in);

            synchronized(animator.movements) {
              // Moves older than the last replayed batch are dropped because their time has
              // already passed; moves with equal timestamps are grouped into one Vector.
              if (movement.timestamp >= animator.lastMovement) {
                Long key = new Long(movement.timestamp);
                Vector movements = (Vector)animator.movements.get(key);
						
                if (movements == null) {
                  movements = new Vector();
                  movements.add(movement);
                  animator.movements.put(key, movements);
                } else {
                  movements.add(movement);
                }
						
                // notify the DelayThread that it should start thinking
                // about the new movement being received
                animator.movements.notify();
              }
            }
          } else {
            animator.logger.log("received unknown datagram: " + command);
          }			
        } catch(Exception e) {
          animator.logger.log("UDPReceiverThread error: " + e);
        }
      }
    }
  } // class UDPReceiverThread
  
  static class DelayThread extends Thread
  {
    private final Animator animator;
  	
    public DelayThread(Animator a)
    {
      super("Animator/DelayThread");
      animator = a;
      setDaemon(true);
    }
  	
    /**
     * Waits under the movements monitor until the earliest batch is due, removes it, then replays
     * it outside the lock, so the UDP thread and the listener never block each other on that
     * monitor.
     */
    public void run()
    {
      Long     currentElement;
      Vector   currentMovements;
      Iterator movementIterator;
      
      for (;;)
      {
        try {
          synchronized(animator.movements) {
            for (;;) {
              if (animator.terminating())
                return;

              if (!animator.movements.isEmpty()) {              
                // if the first movement will execute not soon after the current moment
                // wait until next movement should execute

                currentElement = (Long) animator.movements.firstKey();

                long movementTime;
                synchronized (animator.timeDiffMonitor) {
                  // With no clock estimate yet, the deadline is Long.MAX_VALUE, so the thread
                  // waits until an echo's notify arrives.
                  if (animator.timeDiff == Long.MAX_VALUE)
                    movementTime = Long.MAX_VALUE;
                  else
                    movementTime = currentElement.longValue() + animator.timeDiff + animator.delay;
                }
                long now = System.currentTimeMillis();
                // For example, key 500100, timeDiff −498980 and delay 1 give a deadline of 1121;
                // at now = 1100 it waits 21 ms. Any notify from a move, an echo, setDelay or
                // destroy wakes it early, and the deadline is recomputed.
                if (movementTime > now) {   
                  animator.movements.wait(movementTime - now);
                  continue;
                }
                // else normal case, fall through:
                currentMovements = (Vector)animator.movements.remove(currentElement);
                animator.lastMovement = currentElement.longValue();
                break;
              } else {
                // wait until the first movement in the "movements" list is received
                animator.movements.wait();
              }
            }
          }

          // The batch's movements are applied in arrival order.
          for (movementIterator = currentMovements.iterator(); movementIterator.hasNext(); ) {
            animator.moveTurtle((MovementData) movementIterator.next());
          }	  
        } catch(InterruptedException e) { 
        } catch(Exception e) {
          animator.logger.log("Error in DelayThread: " + e.toString());
        }
      }
    }
  } // class DelayThread

  /**
   * Reads a hex CRC32 line, a compressed-length line, then exactly that many zlib bytes. All of
   * them are consumed even after inflation is complete, so the stream stays aligned on the next
   * command. Output is 1 bit per pixel, row by row, lowest bit first: (1500·1200 + 7)/8 = 225000
   * bytes, and any extra inflated data is ignored.
   */
  void DeskUpdate(DataInput in) throws IOException
  {
    long crc = Long.parseLong(in.readLine(), 16);
    int zippedLength = Integer.parseInt(in.readLine());
    if (zippedLength < 0)
      throw new IOException("invalid desk data length: " + zippedLength);
    byte[] deskData = new byte[(DESK_IMG_WIDTH * DESK_IMG_HEIGHT + 7) / 8];
    int inflated = 0;
    byte[] buffer = new byte[4096];
    Inflater inflater = new Inflater();
    try {
      while (zippedLength > 0) {
        int n = Math.min(zippedLength, buffer.length);
        in.readFully(buffer, 0, n);
        zippedLength -= n;
        if (inflated < deskData.length && !inflater.finished()) {
          inflater.setInput(buffer, 0, n);
          while (inflated < deskData.length && !inflater.needsInput() && !inflater.finished()) {
            int k = inflater.inflate(deskData, inflated, deskData.length - inflated);
            // A stream that needs a preset dictionary yields nothing and never asks for input, so
            // without this check the inner loop would never end.
            if (k == 0 && inflater.needsDictionary())
              throw new IOException("invalid desk data");
            inflated += k;
          }
        }
      }
    } catch (DataFormatException e) {
      throw new IOException("invalid desk data: " + e.getMessage());
    } finally {
      inflater.end();
    }
    // A short inflation ends with an EOFException; a bad checksum below ends with an IOException.
    // In the TCP thread, both lead to a reconnect.
    if (inflated < deskData.length)
      throw new EOFException("Unexpected end of ZLIB input stream");

    // verify checksum:
    CRC32 crc32 = new CRC32();
    crc32.update(deskData);
    if (crc32.getValue() != crc) 
      throw new IOException("checksum error");

    BufferedImage image = new BufferedImage(LAB_WIDTH_MM, LAB_HEIGHT_MM, BufferedImage.TYPE_INT_RGB);
    int byteOffset, bitOffset;
    int backgroundRgb = DESK_BACKGROUND.getRGB();
    int lineRgb       = LINE_COLOR.getRGB();
    byteOffset = bitOffset = 0;
    for (int y=0; y < LAB_HEIGHT_MM; ++y) {
      for (int x=0; x<LAB_WIDTH_MM; ++x) {
        // For example, pixel x = 9, y = 0 reads byte 1, bit 1; a set bit gives the line color.
        image.setRGB(x, y, (deskData[byteOffset] & (1 << bitOffset)) == 0 ? backgroundRgb : lineRgb);
        bitOffset++;
        if (bitOffset == 8) {
          bitOffset = 0;
          ++byteOffset;
        }
      }
    }
    
    // The bitmap is scaled into deskImage, mergedImage is rebuilt from it, and the merged shapes
    // are queued again so that paint redraws them on the new desk.
    synchronized (deskImage) {
      double xScale = deskWidth / (double) LAB_WIDTH_MM;
      double yScale = deskHeight / (double) LAB_HEIGHT_MM;
	
      AffineTransformOp scaleOp = 
        new AffineTransformOp(
          AffineTransform.getScaleInstance(xScale, yScale),
          AffineTransformOp.TYPE_BICUBIC);
      scaleOp.filter(image, deskImage);

      resetMergedImage();
      synchronized (drawingShapes) {
        finishedShapes.addAll(mergedShapes);
        mergedShapes.clear();
      }
    }

    listener.run();
  }

  /**
   * Bit flags for paint; they may be combined with |.
   */
  final public static int PAINT_ANTIALIAS = 0x01;
  final public static int PAINT_SENSORS   = 0x02;
  final public static int PAINT_WHEELS    = 0x04;
  final public static int PAINT_IDENTIFY  = 0x08;
 
  /**
   * paint paints the desk and the turtles on a Graphics2D object.
   * The sizes/coordinates of the desk and turtles image are scaled
   * and translated to fit the screen. 
   * @param g2     Graphics2D object on which the desk will be painted.
   * @param flags  PAINT_* flags.
   */
  public void paint(Graphics2D g2, int flags) 
  {
    // The antialiasing flag also reaches the merged image, because its rendering hints are copied
    // from g2 below.
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
      (flags & PAINT_ANTIALIAS) != 0 ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);

    Rectangle2D deskBounds = getDeskBounds();

    // paint the desk image
    synchronized (deskImage) {
      // if merged shapes should be applied, do so
      synchronized (drawingShapes) {
        // Each finished shape is burned into mergedImage only once, using the top-left transform,
        // since the image itself is later drawn at the desk's offset.
        if (!finishedShapes.isEmpty()) {
          Graphics2D mig = mergedImage.createGraphics();
          mig.setRenderingHints(g2.getRenderingHints());
          mig.setTransform(coordsTransformTopLeft);
    
          for (Iterator it = finishedShapes.iterator(); it.hasNext(); ) {
            DrawingShape ds = (DrawingShape) it.next();
            mig.setPaint(ds.color);
            mig.setStroke(ds.stroke);
            mig.draw(ds.shape);
          }

          mergedShapes.addAll(finishedShapes);
          finishedShapes.clear();
        }
      }
      
      // The desk offset is truncated to whole pixels.
      g2.drawImage(mergedImage, (int)deskBounds.getX(), (int)deskBounds.getY(), null);
    }

    // draw the rest of the panel:
    if (OUTER_BACKGROUND != null) {
      // Left and right bands share one width because the desk is centred; in the 800 by 800 case
      // only 80-pixel top and bottom bands are filled.
      g2.setPaint(OUTER_BACKGROUND);
      if (fullWidth > deskWidth) {
        g2.fill(new Rectangle2D.Double(0, 0, deskBounds.getX(), fullHeight));
        g2.fill(new Rectangle2D.Double(deskBounds.getMaxX(), 0,
                        deskBounds.getX(), fullHeight));
      }
      if (fullHeight > deskHeight) {
        g2.fill(new Rectangle2D.Double(0, 0, fullWidth, deskBounds.getY()));
        g2.fill(new Rectangle2D.Double(0, deskBounds.getMaxY(),
                        fullWidth, deskBounds.getY()));
      }
    }

    // The caller's transform is restored at the end.
    AffineTransform savedTransform = g2.getTransform();
    g2.transform(coordsTransformCentered);
    AffineTransform deskTransform = g2.getTransform();

    // paint the drawing shapes:
    synchronized (drawingShapes) {
      // Active shapes are drawn fresh on every paint, over the merged image, because they can
      // still grow.
      for (Iterator it = drawingShapes.values().iterator(); it.hasNext(); ) {
        DrawingShape ds = (DrawingShape) it.next();
        g2.setPaint(ds.color);
        g2.setStroke(ds.stroke);
        g2.draw(ds.shape);
      }
    }

    //paint the turtles:
    Collection turtleCopy;
    synchronized(turtles) {
      // Only the collection is copied under the lock; the TurtleData objects are shared, so a pose
      // may change while it is drawn.
      turtleCopy = new ArrayList(turtles.values());
    }

    for (Iterator turtleIter = turtleCopy.iterator(); turtleIter.hasNext(); ) {
      TurtleData turtleInfo= (TurtleData) turtleIter.next();

      // Each turtle starts again from the desk transform, so no rotation carries over.
      g2.setTransform(deskTransform);
      g2.translate(turtleInfo.xpos, turtleInfo.ypos);
      // Under the flipped y axis, a positive heading turns the turtle clockwise on screen; at
      // heading 0 the smaller colored circle, at +radius/2, points up.
      g2.rotate(-turtleInfo.heading);
      double diameter = TURTLE_DIAMETER;
      double radius = diameter / 2; 

      // turtle body:
      g2.setPaint(Color.black);	
      g2.fill(new Ellipse2D.Double(-radius, -radius, diameter, diameter));
      // turtle head:
      double headDia    = radius/3; 
      double headOffset = radius*3/5; 
      double headR      = headDia/2;
      double headOffsetR= headOffset/2;
      g2.setPaint(turtleInfo.color == null ? Color.black : turtleInfo.color);	
      g2.fill(new Ellipse2D.Double(-headR, -headR + radius/2, headDia, headDia));
      g2.fill(new Ellipse2D.Double(-headOffsetR, -headOffsetR - radius/2, headOffset, headOffset));

      if ((flags & PAINT_SENSORS) != 0) {
        // Sensor dots are radius/6 across, centred on SENSOR_POS in the rotated frame.
        double sensorDia = radius/6;
        double sensorR   = sensorDia/2;
        g2.setPaint(Color.red);	
        for (int i=0; i<6; ++i) {
          g2.fill(new Ellipse2D.Double(SENSOR_POS[i].getX() - sensorR,
                  SENSOR_POS[i].getY() - sensorR,
                  sensorDia,
                  sensorDia));
        }
      }

      if ((flags & PAINT_WHEELS) != 0) {
        // Each wheel is a rounded bar radius/8 wide and WHEEL_DIAMETER long, centred at x =
        // ±WHEEL_DISTANCE/2.
        double wheelWidth= radius/8;
        g2.setPaint(Color.blue);	
        g2.fill(new RoundRectangle2D.Double(-WHEEL_DISTANCE/2 - wheelWidth/2,
                  -WHEEL_DIAMETER / 2,
                  wheelWidth,
                  WHEEL_DIAMETER,
                  wheelWidth, wheelWidth));
        g2.fill(new RoundRectangle2D.Double(+WHEEL_DISTANCE/2 - wheelWidth/2,
                  -WHEEL_DIAMETER / 2,
                  wheelWidth,
                  WHEEL_DIAMETER,
                  wheelWidth, wheelWidth));
      }

      if ((flags & PAINT_IDENTIFY) != 0) {       
        // The outline is built once per TurtleData and kept, because addTurtle updates the
        // existing object in place.
        if (turtleInfo.identify == null) {
          // create the identification shape once and cache it
          TextLayout text = new TextLayout(Integer.toString(turtleInfo.id),
            new Font(null, Font.BOLD, 100),
            new FontRenderContext(null, true, true));
          Rectangle2D textBounds = text.getBounds();
          double textX = textBounds.getX(), textY = textBounds.getY();
          double textW = textBounds.getWidth(), textH = textBounds.getHeight();

          // prepare transform to scale the text to desired size
          // and to translate + invert
          AffineTransform textTransform = new AffineTransform();
          // The text height becomes 70% of the turtle diameter, and the negative y scale sets the
          // glyphs upright under the flipped desk transform. Because translate is concatenated
          // after scale, it acts first and centres the text bounds on the origin.
          double idScale = TURTLE_DIAMETER * 0.7 / textH;
          textTransform.scale(idScale, -idScale);
          textTransform.translate(-textX - textW / 2.0, -textY - textH / 2.0);

          turtleInfo.identify = text.getOutline(textTransform);
        }
        // Undoes the heading rotation so the label stays upright while the turtle turns.
        g2.rotate(turtleInfo.heading);
        g2.setPaint(Color.white);	
        g2.fill(turtleInfo.identify);
        g2.setPaint(Color.black);	
        // Dividing by scale makes the outline 1 px wide on screen.
        g2.setStroke(new BasicStroke((float)(1/scale)));
        g2.draw(turtleInfo.identify);
      }
    }
    g2.setTransform(savedTransform);
  }
}
