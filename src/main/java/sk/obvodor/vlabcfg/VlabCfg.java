/*
 * Static native accessors backed by the "vlabcfgjava" library, which is loaded when the class is
 * initialised. Every method is synchronized on the class object, so calls into the library run one
 * at a time.
 */
package sk.obvodor.vlabcfg;

public class VlabCfg
{

//********************************************************************************

  static
  {
    System.loadLibrary("vlabcfgjava");
  }

//********************************************************************************

  // Native methods
  public synchronized static native String get(String id);
  /**
   * The get overloads differ only in addressing: one id, section plus integer id, or section,
   * facility and integer id.
   */
  public synchronized static native String get(String section, int id);
  public synchronized static native String get(String section, String facility,
    int id);
  public synchronized static native int getInt(String section, int id);
  public synchronized static native double getDouble(String section, int id);
  public synchronized static native String def(String logPath);
  public synchronized static native String set(String section, String key,
    String entry);
  public synchronized static native boolean ready();

} // class VlabCfg

//********************************************************************************
