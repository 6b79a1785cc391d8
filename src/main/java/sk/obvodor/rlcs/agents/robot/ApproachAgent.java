/*
 * Steers toward the destination given by MoveAgentBase: the robot turns in place while its heading
 * is off by more than directionTolerance and drives forward once it is within it.
 */
package sk.obvodor.rlcs.agents.robot;

import java.awt.geom.Point2D;

import sk.obvodor.rlcs.data.Movement;
import sk.obvodor.rlcs.data.Movement.Direction;
import sk.obvodor.rlcs.data.Position;

public class ApproachAgent extends MoveAgentBase // LATER safe approach
{
	public static class Cfg extends MoveAgentBase.Cfg {}
	
	public ApproachAgent(Cfg cfg)
	{
		super(cfg);
	}
	
	@Override
	protected Movement selectMove(Position pos, Point2D dest)
	{
		// The negation makes a positive dirDiff mean a right turn; with a tolerance of 0.2, a
		// dirDiff of 0.5 gives RT, -0.5 gives LT and 0.1 gives FD.
		double dirDiff = - pos.headingDiff(pos.directionTo(dest));
		Direction dir;
		if(Math.abs(dirDiff) > cfg.directionTolerance)
		{
			if(dirDiff > 0)
				dir = Direction.RT;
			else
				dir = Direction.LT;
		}
		else
			dir = Direction.FD;

		if(dir == Direction.FD)
			log(5, "heading for destination [" + dest.getX() + " " + dest.getY() + "], dist: " + pos.distance(dest));
		else
			log(5, "turning to destination [" + dest.getX() + " " + dest.getY() + "], dirDiff: " + dirDiff);

		return Movement.valueOf(dir, 99, 99);
	}
}
