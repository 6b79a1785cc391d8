package sk.obvodor.rlcs.data;

import com.microstepmis.xplatform.CustomXmlMappable;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Ring buffer of timed positions in ascending timestamp order, plus an optional queue of later
 * corrections ("shifts") applied on read. Capacity is always a power of two so indices wrap with a
 * mask, and head == tail means empty.
 */
public class PositionQueue extends AbstractCollection<TimedPosition> implements CustomXmlMappable {
  private PositionQueue shifts;
  /**
   * A null cell marks a free slot; add rejects null so removeOldest and the iterator can rely on
   * that.
   */
  private TimedPosition[] elements;
  private int head, tail;

  /**
   * Called only when add has just filled the last free slot, so head == tail with every cell
   * occupied. Unrolls the ring into a doubled array starting at 0, e.g. n = 16, head = 5: cells
   * 5..15 go to 0..10, cells 0..4 to 11..15, and tail becomes 16.
   */
  private void doubleCapacity() {
    assert head == tail;
    int p = head;
    int n = elements.length;
    int r = n - p; // number of elements to the right of p
    int newCapacity = n << 1;
    // Shifting past the int range turns the result negative.
    if (newCapacity < 0)
      throw new IllegalStateException("Sorry, deque too big");
    TimedPosition[] a = new TimedPosition[newCapacity];
    System.arraycopy(elements, p, a, 0, r);
    System.arraycopy(elements, 0, a, r, p);
    elements = a;
    head = 0;
    tail = n;
  }

  public PositionQueue() {
    elements = new TimedPosition[16];
  }

  /**
   * Rounds up to the next power of two strictly above numElements, e.g. 20 becomes 31 after the
   * ORs and 32 after the increment; 16 itself gives 32. Below 16 the minimum of 16 is kept.
   */
  public PositionQueue(int numElements) {
    int initialCapacity = 16;
      // Find the best power of two to hold elements.
    if (numElements >= initialCapacity) {
      initialCapacity = numElements;
      initialCapacity |= (initialCapacity >>>  1);
      initialCapacity |= (initialCapacity >>>  2);
      initialCapacity |= (initialCapacity >>>  4);
      initialCapacity |= (initialCapacity >>>  8);
      initialCapacity |= (initialCapacity >>> 16);
      initialCapacity++;

      if (initialCapacity < 0)   // Too many elements, must back off
        initialCapacity >>>= 1;
    }
    elements = new TimedPosition[initialCapacity];
  }

  /**
   * Grows as soon as the ring becomes full, so one slot always stays free and head == tail can
   * only mean empty. Timestamps should not decrease, since lookups use binary search.
   */
  @Override public boolean add(TimedPosition e) {
    if (e == null)
      throw new NullPointerException();
    elements[tail] = e;
    if (((tail = (tail + 1) & (elements.length - 1)) == head))
      doubleCapacity();
    return true;
  }

  /**
   * Returns false when empty. Shifts stamped at or before the removed position are dropped too: no
   * remaining position is older, so they would never be summed again.
   */
  public boolean removeOldest() {
    TimedPosition result = elements[head];
    if (result == null)
      return false;
    elements[head] = null;
    head = (head + 1) & (elements.length - 1);

      // get rid of old position shifts
    while(shifts != null && !shifts.isEmpty() && shifts.getOldest().getTimeStamp() <= result.getTimeStamp()) {
      shifts.removeOldest();
    }

    return true;
  }

  public TimedPosition getOldest() {
    return applyShifts(getOldestNoShift());
  }

  private TimedPosition getOldestNoShift() {
    return elements[head];
  }

  public TimedPosition getNewest() {
    return applyShifts(getNewestNoShift());
  }

  private TimedPosition getNewestNoShift() {
    return elements[(tail - 1) & (elements.length - 1)];
  }

  @Override public int size() {
    // Masking wraps a negative difference, e.g. capacity 16, head 14, tail 3 gives (3 - 14) & 15 =
    // 5.
    return (tail - head) & (elements.length - 1);
  }

  @Override public boolean isEmpty() {
    return tail == head;
  }

  /**
   * Returns an iterator over the elements in this PositionQueue.  The
   * elements will be ordered from first (head) to last (tail).
   * This is the same order that elements would be dequeued.
   *
   * @return an iterator over the elements in this PositionQueue.
   */
  public Iterator<TimedPosition> iterator() {
    return new Iterator<TimedPosition>() {
      /**
       * Index of element to be returned by subsequent call to next.
       */
      private int cursor = head;

      /*
      / Tail recorded at construction, to stop
      / iterator and also to check for comodification.
        */
      private int fence = tail;

      @Override public boolean hasNext() {
        return cursor != fence;
      }

      @Override public TimedPosition next() {
        if (cursor == fence)
          throw new NoSuchElementException();
        // An add moves tail away from fence and a removeOldest nulls this cell; elements are
        // returned with shifts applied.
        TimedPosition result = elements[cursor];
          // This check doesn't catch all possible comodifications,
          // but does catch the ones that corrupt traversal
        if (tail != fence || result == null)
          throw new ConcurrentModificationException();
        cursor = (cursor + 1) & (elements.length - 1);
        return applyShifts(result);
      }

      @Override public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override public void clear() {
    int h = head;
    int t = tail;
    head = tail = 0;
    // Only occupied cells are nulled; walking from the old head to the old tail covers a wrapped
    // range.
    if (h != t) { // clear all cells
      int i = h;
      int mask = elements.length - 1;
      do {
        elements[i] = null;
        i = (i + 1) & mask;
      } while (i != t);
    }

      // clear also shifts
    if (shifts != null) {
      shifts.clear();
    }
  }

  /**
   * i counts from the oldest element, not from the array start.
   */
  private TimedPosition get(int i) {
    if (i < 0 || i >= size())
      throw new IndexOutOfBoundsException();
    return elements[(i + head) & (elements.length - 1)];
  }

  /**
   * Fractional position of timeStamp: -1 before the oldest, size() after the newest, 0 when empty,
   * an integer on an exact match, otherwise interpolated between neighbours.
   */
  private double findIndex(long timeStamp) {
    if (isEmpty()) {
      return 0;
    }

    long headTS = getOldestNoShift().getTimeStamp();
    long tailTS = getNewestNoShift().getTimeStamp();

    if (timeStamp <= headTS) {
      return timeStamp == headTS ? 0 : -1;
    }
    if (timeStamp >= tailTS) {
      return timeStamp == tailTS ? size() - 1 : size();
    }

    // Invariant: get(lbound) is older and get(hbound) newer than timeStamp, so the final divisor
    // is never zero.
    int lbound = 0, hbound = size() - 1;

      //binary search
    while(lbound + 1 < hbound) {
      int mid = (lbound + hbound) / 2;
      long st = get(mid).getTimeStamp();

      if (st < timeStamp) {
        lbound = mid;
      } else if (st > timeStamp) {
        hbound = mid;
      } else { // st == timeStamp
        return mid;
      }
    }

    // E.g. lbound 3 at 100 ms, hbound 4 at 200 ms and timeStamp 150 give 3.5.
    TimedPosition low = get(lbound);
    TimedPosition high = get(hbound);

      //interpolation
    return lbound + (double) (timeStamp - low.getTimeStamp()) / (high.getTimeStamp() - low.getTimeStamp());
  }

  /**
   * interpolates position by given time from the given interval
   * @param timeStamp timestamp in milliseconds
   * @return (interpolated) position for provided time stamp.
   *         if no position found, returns oldest/newest or null
   *         if no positions present (empty queue).
   */
  public Position getPositionByTime(long timeStamp) {
    if (isEmpty()) {
      return null;
    }

    double index = findIndex(timeStamp);

    if (index <= 0) {
      return getOldest();
    }
    if (index >= size() - 1) {
      return getNewest();
    }
    // An integral index is an exact match; -1 and size() were already clamped above.
    if (index == Math.round(index)) {
      return applyShifts(get((int) index));
    }

    // Both neighbours are corrected by the shifts, as the exact and boundary lookups are.
    TimedPosition low = applyShifts(get((int) Math.floor(index)));
    TimedPosition high = applyShifts(get((int) Math.ceil(index)));

    double portion = index - Math.floor(index);

      // do the interpolation
    double diffH = high.getHeading() - low.getHeading();
    // Takes the shorter way round the circle, e.g. 3.0 to -3.0 gives diffH -6.0, turned into 2π -
    // 6.0, about +0.283.
    if(diffH != 0 && Math.abs(diffH) > Math.PI) { // move "under" PI
      diffH = -Math.signum(diffH) * (2 * Math.PI - Math.abs(diffH));
    }

    return new Position(
        low.getPosX() + (high.getPosX() - low.getPosX()) * portion,
        low.getPosY() + (high.getPosY() - low.getPosY()) * portion,
        low.getHeading() + diffH * portion
    );
  }

  /**
   * Adds the given position "shift" to the queue
   * of shifts
   * @param posX position x shift
   * @param posY position y shift
   * @param heading heading shift
   * @param timeStamp time stamp of the shift (in miliseconds)
   */
  public void shiftBy(double posX, double posY, double heading, long timeStamp) {
    // Shifts are recorded only while there are positions for them to correct.
    if (isEmpty())
        // no need to process
      return;
    if (posX == 0 && posY == 0 && heading == 0) // nothing to shift by
      return;
    // Created on first use; the nested queue never gets shifts of its own.
    if(shifts == null) {
      shifts = new PositionQueue();
    }
    shifts.add(new TimedPosition(new Position(posX, posY, heading), timeStamp));
  }

  /**
   * Adds the given position "shift" to the queue
   * of shifts
   * @param posX position x shift
   * @param posY position y shift
   * @param heading heading shift
   */
  public void shiftBy(double posX, double posY, double heading) {
    shiftBy(posX, posY, heading, System.currentTimeMillis());
  }

  /**
   * Applies shifts from the queue of shifts to the given position
   * @param position algorithm result
   * @return corrected position
   */
  public TimedPosition applyShifts(TimedPosition position) {
    // Adds every shift stamped strictly after the position, e.g. shifts at 10, 20, 30 and a
    // position at 20 add only the one at 30. A position at or after the newest shift is returned
    // unchanged; the timestamp is always kept.
    if (position == null)
      return null;

    if (shifts != null && !shifts.isEmpty()) {
      double index = shifts.findIndex(position.getTimeStamp());
      if (index >= shifts.size() - 1)
        return position;

      double shiftX = 0, shiftY = 0, shiftHeading = 0;
      for (int i = (int) Math.floor(index) + 1; i < shifts.size(); i++) {
        Position shift = shifts.get(i);
        shiftX += shift.getPosX();
        shiftY += shift.getPosY();
        shiftHeading += shift.getHeading();
      }

      // Shifts can cancel out, e.g. +1 then -1 in x; the original object is then returned.
      if (shiftX == 0 && shiftY == 0 && shiftHeading == 0) { // nothing to shift by
        return position;
      }

      Position p = new Position(
          position.getPosX() + shiftX,
          position.getPosY() + shiftY,
          position.getHeading() + shiftHeading
      );

      return new TimedPosition(
          p,
          position.getTimeStamp()
      );
    }

    return position;
  }

  synchronized public Collection<TimedPosition.XmlMappable> getXmlMappable() {
    Collection<TimedPosition.XmlMappable> result = new ArrayList<TimedPosition.XmlMappable>(size());
    // Iteration applies shifts, so the mapped positions include corrections.
    for( TimedPosition pos : this ) {
      result.add(pos.getXmlMappable());
    }
    return result;
  }
}
