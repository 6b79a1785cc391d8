/*
 * Pairs a position's x, y and heading with a time stamp in milliseconds, and gives an XML view
 * that carries the stamp too.
 */
package sk.obvodor.rlcs.data;

public class TimedPosition extends Position {
  private long timestamp; // in miliseconds

  public TimedPosition(Position pos, long timeStamp) {
    super(pos.getPosX(), pos.getPosY(), pos.getHeading());
    timestamp = timeStamp;
  }

  public TimedPosition(Position pos) {
    // Stamps the position with the current system time.
    this(pos, System.currentTimeMillis());
  }

  public long getTimeStamp() {
    return timestamp;
  }

public class XmlMappable extends Position.XmlMappable {
  public long timestamp = TimedPosition.this.timestamp;
}

@Override public XmlMappable getXmlMappable() {
  return new XmlMappable();
}
}
