package sk.obvodor.rlcs.agents.robot;

import java.awt.geom.Point2D;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.data.Collision;
import sk.obvodor.rlcs.data.Collision.CheckResult;
import sk.obvodor.rlcs.data.Movement;
import sk.obvodor.rlcs.data.Movement.Direction;
import sk.obvodor.rlcs.data.Position;

/**
 * Takes over movement while an obstacle blocks the way to the destination, using the Collision
 * read from blockCollision, and its priority is set to 1. The avoiding flag keeps it active across
 * ticks: it is set when a move toward the destination reports no free distance within
 * collisionDistanceMm, and cleared, with NO_MOVE returned, once the way ahead is clear and the
 * heading is within directionTolerance of the destination. Without collision data, or while not
 * avoiding and the way is free, it returns null.
 */
public class AvoidAgent extends MoveAgentBase
{
	public static class Cfg extends MoveAgentBase.Cfg
	{
		{ priority = 1f; }
		
		public Double collisionDistanceMm = 10d;
		
		@Agent.Cfg.Required @Agent.Cfg.NoDefault  public String blockCollision = "collision/robot?";
	}
	private Cfg cfg;
	
	public AvoidAgent(Cfg cfg)
	{
		super(cfg);
		this.cfg = cfg;
	}

	private boolean avoiding = false; // LATER handle directly together with unfinished move object
	
	@Override
	protected Movement selectMove(Position pos, Point2D dest)
	{
		Collision collision = space.read(cfg.blockCollision);
		if(collision == null) return null;
		
		if(!avoiding)
		{
			if(collision.checkMove(pos.directionTo(dest), cfg.collisionDistanceMm).getCollisionDistance() > 0) return null;
			log(1, "avoiding obstacle");
			avoiding = true;
		}
		
		double dirDiff;
		Direction dir = Direction.FD;
		
		// While avoiding, the way straight ahead is checked first; if it is blocked, the robot
		// turns according to the sign of the heading difference to the obstacle, picking a side at
		// random when that difference is exactly zero.
		CheckResult cr = collision.check(dir, 10);
		if(cr.getCollisionDistance() <= 0)
		{
			dirDiff = pos.headingDiff(cr.getObstacleDirection());
			if(dirDiff > 0) dir = Direction.RT;
			else if(dirDiff < 0) dir = Direction.LT;
			else dir = Math.random() < 0.5 ? Direction.LT : Direction.RT;
		}
		else
		{
			dirDiff = - pos.headingDiff(pos.directionTo(dest));
			if(Math.abs(dirDiff) < cfg.directionTolerance)
			{
				log(1, "obstacle avoided");
				avoiding = false;
				return Movement.NO_MOVE;
			}
			// With the way ahead clear but the heading still off, the robot turns toward the
			// destination only if a small relative turn in that direction leaves more free
			// distance than the smaller of 100 and the remaining distance; otherwise it keeps
			// going forward. With the destination 50 away, the turn needs more than 50 free.
			if(collision.checkMoveRel(0.1 * Math.signum(dirDiff), 10).getCollisionDistance() > Math.min(100, pos.distance(dest)))
			{
				dir = dirDiff > 0 ? Direction.RT : Direction.LT;
			}
		}

		return Movement.valueOf(dir, 99, 99);
	}
}
