package sk.obvodor.rlcs.data;

import static sk.obvodor.rlcs.constants.TurtleConstants.DIAMETER_MM;
import static sk.obvodor.rlcs.constants.TurtleConstants.RADIUS_MM;

import com.microstepmis.xplatform.CustomXmlMappable;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Obstacle snapshot taken from one robot position. Headings follow Position.directionTo.
 */
public class Collision implements CustomXmlMappable
{
	private Position actualPos;
	private Collection<Position> robots = new ArrayList<Position>();
	
	public static class Wall
	{
		public double direction; // heading to the wall line (normal to wall)
		public double distance;  // distance to wall from center
		public double limitLeft, limitRight;	// lateral extent of the wall segment
		public Wall() 
		{
		}
		public Wall(double direction, double distance, double limitLeft, double limitRight) 
		{
			this.direction = direction;
			this.distance = distance;
			this.limitLeft = limitLeft;
			this.limitRight = limitRight;
		}
	}
	
	private Collection<Wall> walls = new ArrayList<Wall>();
	
	/**
	 * Treats every move as an immediate collision and every turn as blocked at 0.
	 */
	public static final Collision ALL = new Collision()
	{
		public CheckResult checkMove(double dir, double side)
		{
			return checkResultForcedCollision;
		}
		
		public CheckResult checkMoveRel(double dir, double side)
		{
			return checkResultForcedCollision;
		}
		
		public double checkTurn(int direction)
		{
			return 0.0;
		}
	};
	
	private Collision() {}
	
	public Collision(Position atPos, Collection<Line2D> walls, Collection<Position> robots)
	{
		actualPos = atPos;
		if (robots != null)
			this.robots.addAll(robots);
		if (walls != null)
			for (Line2D wall : walls)
				this.walls.add(line2wall(wall));
	}
	
	public Position getActualPos()
	{
		return actualPos;
	}

	public static class CheckResult
	{
		private double collisionDistance;
		private double obstacleDirection = 0;
		private double obstacleDistance = 0;
		
		private CheckResult(double dist)
		{
			collisionDistance = dist;
		}
		
		public double getCollisionDistance()
		{
			return collisionDistance;
		}
		
		public double getObstacleDirection()
		{
			return obstacleDirection;
		}
		
		public double getObstacleDistance()
		{
			return obstacleDistance;
		}
	}
	
	private static CheckResult checkResultForcedCollision = new CheckResult(0);
	
	/**
	 * Returns the travel distance along a heading before the first collision, or Double.MAX_VALUE
	 * if nothing is hit. side is subtracted from wall distances and added to the robot collision
	 * radius.
	 */
	public CheckResult checkMove(double direction, double side)
	{
		CheckResult result = new CheckResult(Double.MAX_VALUE);
		
		for (Wall wall : walls)
		{
			double rawDir = Math.abs(Position.headingDiff(wall.direction, direction));
			// Walls at or beyond 90° from the heading are behind or parallel and cannot be
			// reached.
			if (rawDir >= Math.PI / 2)
				continue;
			// Distance along the ray to the wall. Example: a perpendicular gap of 100 at 60° gives
			// 200, with lateral offset s ≈ 173, signed like the wall's limits.
			double dist = (wall.distance-side) / Math.cos(rawDir);
			double s = dist * Math.sin(Position.headingDiff(direction, wall.direction));
			if (s < wall.limitLeft || s > wall.limitRight)
				continue;
			if (dist < result.collisionDistance)
			{
				result.collisionDistance = dist;
				result.obstacleDirection = wall.direction;
				result.obstacleDistance = wall.distance - side;
			}
		}
		
		for (Position robot : robots)
		{
			double distance = actualPos.distance(robot);
			double robDir = actualPos.directionTo(robot);
			double rawDir = Math.abs(Position.headingDiff(robDir, direction));
			if (rawDir >= Math.PI / 2)		// cannot intersect
				continue;
			// Centers collide when they are within one diameter, that is, two radii.
			double colDist = DIAMETER_MM + side;
			double dist;
			if (rawDir == 0)		// collision circle in same direction
				dist = distance - colDist;
			else if (!(rawDir > Math.abs(Math.asin(colDist / distance))))
			{
				// rawDir <= asin(colDist / distance).
				// common chord of center axes and collision circles
				// has intercept point between center pts and tangent dir of intercept pt equals to rawDir
				double stdDist = colDist / Math.sin(rawDir);
				dist = stdDist * Math.sin(Math.asin(distance/stdDist) - rawDir);
			}
			else
				continue;			// won't collide
			// Written as a negated < so that a NaN distance is skipped.
			if (!(dist < result.collisionDistance))
				continue;			// too far
			
			result.collisionDistance = dist;
			result.obstacleDirection = robDir;
			result.obstacleDistance = distance - colDist;
		}
		
		return result;
	}
	
	public CheckResult checkMoveRel(double direction, double side)
	{
		return checkMove(direction + actualPos.getHeading(), side);
	}
	
	/**
	 * Turning in place is never blocked here.
	 */
	public double checkTurn(int turnDirection)
	{
		return Double.MAX_VALUE;
	}
	
	/**
	 * Forward and backward moves are checked relative to the current heading. For turns, only the
	 * distance is set and the obstacle fields stay 0.
	 */
	public CheckResult check(Movement.Direction direction, double distance)
	{
		return direction.isFdOrBk() ? 
				checkMoveRel(direction.toRadians(), distance) :
				new CheckResult(checkTurn(direction.isLt() ? -1 : 1));
	}
	
	public CheckResult check(Movement mov, double distance)
	{
		return check(mov.getDirection(), distance);
	}
	
	/**
	 * Converts a segment to a normal heading and distance measured from the robot center. Example:
	 * robot at (0,0), wall from (0,500) to (100,500): n_dir = 0, distance = 500 − 105 = 395,
	 * limits [0, 100].
	 */
	public Wall line2wall(Line2D wall)
	{
		Wall result = new Wall();
		
		double dir1 = actualPos.directionTo(wall.getP1());
		double dir2 = actualPos.directionTo(wall.getP2());
		
		// When the robot and both endpoints are collinear, limits stay 0; the distance is reduced by
		// RADIUS_MM here too.
		if (dir1 == dir2)			// both endpoints lie in the same direction
		{
			result.distance = Math.min(actualPos.distance(wall.getP1()), actualPos.distance(wall.getP2())) - RADIUS_MM;
			result.direction = dir1;
			return result;
		}
		
		double dx = wall.getX2() - wall.getX1(), dy = wall.getY2() - wall.getY1();
		
		if (dx == 0 && dy == 0)
			throw new IllegalArgumentException("Wall is single point!");
		
		// normal vector of the wall line: n = [-dy, dx]; line: n*X + c = 0
		
		dx = -dy;					// n = [dx,dy]
		dy = wall.getX2() - wall.getX1();
		
		// c is chosen so that P1 lies on the line.
		double c = -(wall.getX1()*dx+wall.getY1()*dy);			

		// Hessian Normal Form: n*X + c / |n| = dist to X
		
		double dist = Math.sqrt(dx*dx+dy*dy);
		double dist2 = (actualPos.getX()*dx+actualPos.getY()*dy+c) / dist;			// abs(dist) = distance to line (from center!)
		double n_dir;
		// The sign of dist2 gives the robot's side of the line. n_dir is flipped to point from the
		// robot toward the wall.
		if (dist2 > 0)
			n_dir = Math.atan2(-dx, -dy);
		else
		{
			dist2 = -dist2;
			n_dir = Math.atan2(dx, dy);
		}
		
		double sideDist1 = dist2 * Math.tan(Position.headingDiff(dir1, n_dir));
		double sideDist2 = dist2 * Math.tan(Position.headingDiff(dir2, n_dir));
		
		// The wall distance is reduced by the robot radius, so checkMove can treat the robot as a
		// point.
		result.distance = dist2 - RADIUS_MM;
		result.direction = n_dir;
		result.limitLeft = Math.min(sideDist1, sideDist2);
		result.limitRight = Math.max(sideDist1, sideDist2);
		
		return result;
	}
	
	public class XmlMappable
	{
		public Position.XmlMappable actualPos = Collision.this.actualPos == null ? null : Collision.this.actualPos.getXmlMappable();
		public Collection<Position.XmlMappable> robots = new ArrayList<Position.XmlMappable>();
		public Collection<Wall> walls = new ArrayList<Wall>();
	}
	
	public XmlMappable getXmlMappable()
	{
		XmlMappable xmObj = new XmlMappable();
		
		for (Position p : robots)
			xmObj.robots.add(p.getXmlMappable());
		
		for (Wall w : walls)
			xmObj.walls.add(new Wall(w.direction, w.distance, w.limitLeft, w.limitRight));
		
		return xmObj;
	}
}
