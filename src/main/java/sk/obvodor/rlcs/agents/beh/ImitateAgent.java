/*
 * Replays a target's motion with a fixed delay: each tick it reads the robot's own position and
 * the target's position history from the space, compares where the target was delayMs ago with
 * where it is now, and writes a Movement. A small displacement with a heading change turns the
 * robot in place, a larger displacement drives it forward or backward, and anything else stops it.
 * The last movement written is kept so that only changes are logged.
 */
package sk.obvodor.rlcs.agents.beh;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.constants.TurtleConstants;
import sk.obvodor.rlcs.data.Movement;
import sk.obvodor.rlcs.data.Position;
import sk.obvodor.rlcs.data.PositionQueue;

public class ImitateAgent extends Agent {
	
	public static class Cfg extends Agent.Cfg {
		
		public Cfg() {
			timerPeriodMs = 100;
		}

		@Required
		public long delayMs = 500;

		@Required
		public String blockTargetHistory = "posHistory/robot?";
		
		@Required
		public String blockActualPos = "actualPos/robot?";
		
		@Required
		public String blockMovement = "movement/robot?";
		
	}
	
	protected final Cfg cfg;
	
	public ImitateAgent(Cfg cfg) {
		super(cfg);
		this.cfg = cfg;
	}

	private Movement lastMove = Movement.NO_MOVE; // TODO supposing that the last move was stop 

	@Override protected void senseSelectAct() {
		Position actualPos = space.read(cfg.blockActualPos);

		PositionQueue posQueue = space.read(cfg.blockTargetHistory);
		
		if ((actualPos == null) || (posQueue == null)) {
			if (actualPos == null) log(5, "no position!");
			if (posQueue == null) log(5, "no history!");
			return;
		}
		
		long timeNow = System.currentTimeMillis();

		// maybe even use bezier for interpolation?
		Position oldPos = posQueue.getPositionByTime(timeNow - cfg.delayMs);
		Position curPos = posQueue.getPositionByTime(timeNow);
				
		double stepDist = oldPos.distance(curPos);
		// Negated heading difference between the robot's actual heading and the direction the
		// target travelled; above PI/2 in magnitude the target moved away from where the robot
		// faces, so it backs up.
		double oldDirection = -actualPos.headingDiff(oldPos.directionTo(curPos));
		double curDirection = curPos.headingDiff(oldPos);

		Movement movement = Movement.NO_MOVE;
		
		// Turning in place needs under 10 of displacement and over 0.1 rad of rotation; with 10 or
		// more the move branch wins, otherwise NO_MOVE stays.
		if ((stepDist < 10) && (Math.abs(curDirection) > 0.1)) { // TODO configurable precision
			
			// scale the angular velocity (rad/ms) to the speed range 0..99
			int turnSpeed = Math.min((int) (Math.abs(curDirection) / cfg.delayMs * 99.0 / TurtleConstants.SPEED_RAD_PER_MS), 99);
			
			// A positive heading difference turns right, a negative one turns left, with equal
			// speed on both sides.
			movement = new Movement(
					curDirection > 0 ? Movement.Direction.RT : Movement.Direction.LT, 
					turnSpeed, turnSpeed);
			
		} else if (stepDist >= 10) {
			
			// scale the linear velocity (mm/ms) to the speed range 0..99
			int moveSpeed = Math.min((int) (stepDist / cfg.delayMs * 99.0 / TurtleConstants.SPEED_MM_PER_MS), 99);
			
			// Speed is the distance divided by delayMs, scaled to 0..99 and capped, e.g. 20 over
			// 500 ms gives 0.04 per ms before scaling.
			movement = new Movement(
					Math.abs(oldDirection) > (Math.PI / 2) ? Movement.Direction.BK : Movement.Direction.FD, 
							moveSpeed, moveSpeed);
			
		}

		space.write(cfg.blockMovement, movement);
		
		if (!movement.equals(lastMove)) {
			log(2, "movement %s (was %s)", movement, lastMove);
			lastMove = movement;
		}
		
	}
	
}
