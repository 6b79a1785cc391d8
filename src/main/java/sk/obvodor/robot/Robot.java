/*
 * Robot is a thin Java wrapper over a native library. Loading the class loads "robotjava", each
 * instance gets a value from the native constructor, and every robot command is a native call with
 * no Java-side logic. The Java code checks only the sign of the stored value, throwing when it is
 * negative, and it calls the native destructor when the object is finalized. The commands cover
 * motion, pen, sensors, networking, user management and drawing.
 */
package sk.obvodor.robot;

public class Robot
{

//********************************************************************************

  private int  id = 0;

//********************************************************************************

  static
  {
    // Runs once when the class is initialised, so the library is bound before any native method
    // can be called. If the library cannot be found, class initialisation fails.
    System.loadLibrary("robotjava");
  }

//********************************************************************************

  // Constructor
  public Robot(int id_num) throws Exception
  {
    // The native constructor returns a short, which is widened to int here. For example, a return
    // of -1 stays -1 and triggers the exception below.
    id = constructor(id_num);
    // A negative result aborts construction, so a caller never receives a Robot holding a negative
    // id.
    if (id < 0) throw new Exception("Robot.java: Robot(): Too many objects in robot object pool");
  }

//********************************************************************************

  // Destructor
  protected void finalize() throws Throwable
  {
    // The native destructor runs before the superclass finalizer. When this happens depends on the
    // garbage collector, and it may not happen at all.
    destructor();
    super.finalize();
  }

//********************************************************************************

  // Native methods
  public native short constructor(int id_num);
  public native void destructor();
  public native void fd(int dist);
  public native void bk(short norm);
  public native void lt(short angle);
  public native void rt(short angle);
  public native void fdspeed(short speed, short sec_10);
  public native void bkspeed(short speed, short sec_10);
  public native void rtspeed(short speed, short sec);
  public native void ltspeed(short speed, short sec);
  public native void pu();
  public native void pd();
  public native void condition(short ir, short relation, short value);
  public native short isalive();
  public native short satisfied();
  public native short getsensors();
  public native short getvoltage();
  public native short getactivity();
  public native short isdone();
  public native short connect(String host);
  /**
   * The first argument is a long. It is followed by twelve shorts in min/max pairs for red, green
   * and blue, with a second set of pairs marked by the suffix 2.
   */
  public native void setcomparam(long window,
      short red_min, short red_max, short green_min, short green_max,
      short blue_min, short blue_max, short red_min2, short red_max2,
      short green_min2, short green_max2, short blue_min2, short blue_max2);
  public native String getversion();
  public native short server(String serialPort);
  public native short getnum();
  public native String getport();
  public native short message(String name, String text);
  public native void messages(String secret);
  public native void password(String path);
  public native String exclusive(String name);
  public native void logoff(String name);
  public native void user(String name, String secret);
  public native void userfile(String path);
  public native short adduser(String name, String secret);
  public native short deluser(String name);
  public native String listusers();
  public native void portnumber(long number);
  public native short wait(short value);
  public native String pos(short marker);
  public native String globalpos(short marker);
  public native void fdx(short dist, short speed, short sec_10);
  public native void bkx(short dist, short speed, short sec_10);
  public native void ltx(short angle, short speed, short sec);
  public native void rtx(short angle, short speed, short sec);
  public native void calibrate(String label, String param1, String param2, String param3,
      String param4, String param5, String param6);
  public native void drawcalib();
  public native void alwayswait(String nowhere);
  public native void logfile(String path);
  public native long replay(String recording);
  public native void gripper(String label);
  public native void moveto(short xval, short yval);
  public native short drawtext(String text, short size, String font);
  public native String textsize(String text, short size, String font);
  public native short tone(float frequency, float duration);
  /**
   * Unlike the other query methods, which return short, this one reports a boolean.
   */
  public native boolean connected();
  public native void setsimpos(short simNum, short cm, short minute);

} // class Robot

//********************************************************************************
