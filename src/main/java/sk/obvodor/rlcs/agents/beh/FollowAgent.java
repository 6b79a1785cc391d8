package sk.obvodor.rlcs.agents.beh;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.data.Position;

/**
 * Behavior agent setting its destination to the position of a followed object.
 */
public class FollowAgent extends Agent {
	
	public static class Cfg extends Agent.Cfg {
		
		public Cfg() {
			timerPeriodMs = 100;
		}

		@Required @NoDefault
		public String blockDestination = "destination/robot?";

		@Required @NoDefault
		public String blockFollowedPos = "actualPos/robot?";

	}
	
	private final Cfg cfg;
	
	public FollowAgent(Cfg cfg) {
		super(cfg);
		this.cfg = cfg;
	}

	@Override protected void senseSelectAct() {
		Position followedPos = space.read(cfg.blockFollowedPos);
		
		// our destination is where the followed object is
		space.write(cfg.blockDestination, followedPos == null ? null : followedPos.asPoint2D()); 
	}
	
}
