/*
 * A planar pose with x and y in millimetres and a heading in radians, normalized to [0, 2π).
 * Headings follow directionTo's atan2(dx, dy): 0 points along +y and π/2 along +x. Geometry calls
 * go through a Point2D view that reads the live fields. No method changes the fields after
 * construction.
 */
package sk.obvodor.rlcs.data;

import com.microstepmis.xplatform.CustomXmlMappable;

import java.awt.geom.Point2D;

import sk.obvodor.rlcs.constants.TurtleConstants;

public class Position implements Comparable<Position>, CustomXmlMappable
{
	private double x, y, h;
	
	public Position(double x, double y, double h)
	{
		this.x = x;
		this.y = y;
		this.h = normalizeHeading(h);
	}
	
	/**
	 * Expects exactly three tokens separated by single spaces; doubled spaces produce empty tokens
	 * and throw. Example: "10 20 1" gives x = 10 × STEPSIZE_MM, while the heading is used
	 * unscaled.
	 */
	public Position(String s)
	{
		String[] comp = s.trim().split(" ");
		if (comp.length != 3)
			throw new IllegalArgumentException("wrong format of odometry string!");
		// x and y come in odometry steps
		x = Double.parseDouble(comp[0]) * TurtleConstants.STEPSIZE_MM;
		y = Double.parseDouble(comp[1]) * TurtleConstants.STEPSIZE_MM;
		h = normalizeHeading(Double.parseDouble(comp[2]));
	}
	
	/**
	 * Example: -π/2 becomes 3π/2.
	 */
	private static double normalizeHeading(double h)
	{
		while (h < 0.0)
			h += 2 * Math.PI;
		
		while (h >= 2 * Math.PI)
			h -= 2 * Math.PI;
		
		return h;
	}
	
	public double getPosX()
	{
		return x;
	}

	public double getPosY()
	{
		return y;
	}
	
	public double getHeading()
	{
		return h;
	}
	
	public double getX()
	{
		return getPosX();
	}

	public double getY()
	{
		return getPosY();
	}
	
	/**
	 * setLocation throws, so the pose cannot be changed through the view.
	 */
	private class Point2DAdapter extends Point2D
	{
		public double getX()
		{
			return x;
		}

		public double getY()
		{
			return y;
		}

		public void setLocation(double x, double y)
		{
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * A single adapter is created per Position and reused by every call.
	 */
	private Point2DAdapter point2DAdapter = new Point2DAdapter();
	
	public Point2D asPoint2D()
	{
		return point2DAdapter;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder(64);
		sb.append('[').append(x).append(' ').append(y).append(' ').append(h).append(']');
		return sb.toString();
	}

	public boolean equals(Object that)
	{
		if (!(that instanceof Position))
			return false;
		Position p = (Position)that;
		// Uses exact double comparison, with no tolerance.
		return x == p.x && y == p.y && h == p.h;
	}
	
	public int compareTo(Position that)
	{
		// lexicographic: first x, then y, then h
		return this.x < that.x ? -1 :
			this.x > that.x ? 1 :
			this.y < that.y ? -1 :
			this.y > that.y ? 1 :
			this.h < that.h ? -1 :
			this.h > that.h ? 1 : 0;
	}
	
	public int hashCode()
	{
		return 37*(37*(37*73+hashDouble(x))+hashDouble(y))+hashDouble(h);
	}
	
	/**
	 * Folds the 64-bit pattern into an int, the same way Double.hashCode does.
	 */
	private static int hashDouble(double d)
	{
		long l = Double.doubleToLongBits(d);
		return (int)(l ^ (l >>> 32));
	}
	
	public double distance(Point2D that)
	{
		return asPoint2D().distance(that);
	}

	public double distance(Position that)
	{
		return asPoint2D().distance(that.asPoint2D());
	}
	
	public double directionTo(Position to)
	{
		return directionTo(asPoint2D(), to.asPoint2D());
	}
	
	public double directionTo(Point2D to)
	{
		return directionTo(asPoint2D(), to);
	}
	
	/**
	 * Example: from (0,0) to (1,0) gives π/2, and to (0,1) gives 0. The result lies in (-π, π] and
	 * is not normalized.
	 */
	public static double directionTo(Point2D from, Point2D to)
	{
		return Math.atan2(to.getX() - from.getX(), to.getY() - from.getY());
	}
	
	public double headingDiff(Position pos)
	{
		return headingDiff(getHeading(), pos.getHeading());
	}
	
	public double headingDiff(double h)
	{
			return headingDiff(getHeading(), h);
	}
	
	/**
	 * Wraps the difference into [-π, π]. Example: h1 = 0.1 and h2 = 2π − 0.1 give a raw value of
	 * about −6.083, which becomes 0.2.
	 */
	public static double headingDiff(double h1, double h2)
	{
		double r = h1 - h2;
		while (r > Math.PI)
			r -= 2*Math.PI;
		while (r < -Math.PI)
			r += 2*Math.PI;
		return r;
	}
	
	
	public class XmlMappable
	{
		public double x = Position.this.x; 
		public double y = Position.this.y;
		public double h = Position.this.h;
	}

	public XmlMappable getXmlMappable()
	{
		return new XmlMappable();
	}
	
}
