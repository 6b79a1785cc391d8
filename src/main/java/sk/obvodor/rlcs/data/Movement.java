/*
 * A robot motion command made of a direction and left and right speeds. valueOf hands back shared
 * constants for full speed (99, 99) and for stop, and builds a new object otherwise. equals,
 * compareTo and hashCode all use the same three fields, so they agree.
 */
package sk.obvodor.rlcs.data;

import com.microstepmis.xplatform.CustomXmlMappable;

public class Movement implements Comparable<Movement>, CustomXmlMappable
{
	public enum Direction {FD, BK, LT, RT;
	
		public boolean isFd()
		{
			return this == FD;
		}
		public boolean isBk()
		{
			return this == BK;
		}
		public boolean isLt()
		{
			return this == LT;
		}
		public boolean isRt()
		{
			return this == RT;
		}
		public boolean isFdOrBk()
		{
			return this == FD || this == BK;
		}
		public boolean isLtOrRt()
		{
			return this == LT || this == RT;
		}
		/**
		 * Gives the offset added to the current heading, as Collision.checkMoveRel does; LT is
		 * negative. The final throw is unreachable with the four constants, but the method needs
		 * it to compile.
		 */
		public double toRadians()
		{
			switch (this) 
			{
				case FD: return 0;
				case BK: return Math.PI;
				case LT: return -Math.PI/2;
				case RT: return Math.PI/2;
			}
			throw new IllegalStateException();			
		}
	}
	
	/**
	 * Its direction is FD, with both speeds zero.
	 */
	public static final Movement NO_MOVE = new Movement(Direction.FD, 0, 0);
	public static final Movement FD_FULLSPEED = new Movement(Direction.FD, 99, 99);
	public static final Movement BK_FULLSPEED = new Movement(Direction.BK, 99, 99);
	public static final Movement LT_FULLSPEED = new Movement(Direction.LT, 99, 99);
	public static final Movement RT_FULLSPEED = new Movement(Direction.RT, 99, 99);
	
	private Direction dir;
	private int lspeed, rspeed;
	
	public Movement(Direction dir, int lspeed, int rspeed)
	{
		this.dir = dir;
		this.lspeed = lspeed;
		this.rspeed = rspeed;
	}

	/**
	 * Any direction with both speeds 0 returns NO_MOVE, so (BK, 0, 0) comes back with direction
	 * FD.
	 */
	public static Movement valueOf(Direction dir, int lspeed, int rspeed)
	{
		if (lspeed == 99 && rspeed == 99)
			switch (dir)
			{
				case FD: return FD_FULLSPEED;
				case BK: return BK_FULLSPEED;
				case LT: return LT_FULLSPEED;
				case RT: return RT_FULLSPEED;
				default: throw new IllegalArgumentException();
			}

		if (lspeed == 0 && rspeed == 0)
			return NO_MOVE;
		
		return new Movement(dir, lspeed, rspeed);
	}
	
	
	public Direction getDirection()
	{
		return dir;
	}

	public int getLeftSpeed()
	{
		return lspeed;
	}

	public int getRightSpeed()
	{
		return rspeed;
	}

	public int getMaxSpeed()
	{
		return Math.max(lspeed, rspeed);
	}
	
	public boolean isFd()
	{
		return dir.isFd();
	}
	public boolean isBk()
	{
		return dir.isBk();
	}
	public boolean isLt()
	{
		return dir.isLt();
	}
	public boolean isRt()
	{
		return dir.isRt();
	}
	public boolean isFdOrBk()
	{
		return dir.isFdOrBk();
	}
	public boolean isLtOrRt()
	{
		return dir.isLtOrRt();
	}
	
	public boolean equals(Object that)
	{
		if (!(that instanceof Movement))
			return false;
		Movement m = (Movement) that;
		return dir == m.dir && lspeed == m.lspeed && rspeed == m.rspeed;	
	}
	
	/**
	 * Orders first by enum declaration order FD, BK, LT, RT, then by left speed, then by right
	 * speed.
	 */
	public int compareTo(Movement that)
	{
		int res;
		
		if ((res = dir.compareTo(that.dir)) != 0)
			return res;
		
		if ((res = lspeed - that.lspeed) != 0)
			return res;
		
		if ((res = rspeed - that.rspeed) != 0)
			return res;
		
		return 0;
	}
	
	/**
	 * Combines the same fields that equals compares, so equal movements hash equally.
	 */
	public int hashCode()
	{
		return 37*(37*(37*71+dir.hashCode())+lspeed)+rspeed;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(16);
		sb.append(dir).append(' ').append(lspeed).append(' ').append(rspeed);
		return sb.toString();
	}
	
	/**
	 * dir is stored as the enum constant's name.
	 */
	public class XmlMappable
	{
		public String dir = Movement.this.dir.toString(); 
		public int lspeed = Movement.this.lspeed;
		public int rspeed = Movement.this.rspeed;
	}

	public XmlMappable getXmlMappable()
	{
		return new XmlMappable();
	}


}
