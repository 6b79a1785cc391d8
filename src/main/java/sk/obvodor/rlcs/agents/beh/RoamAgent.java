package sk.obvodor.rlcs.agents.beh;

import java.awt.geom.Point2D;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.constants.TurtleConstants;
import sk.obvodor.rlcs.constants.VlabConstants;
import sk.obvodor.rlcs.data.Position;

/**
 * This agent provides random destinations.
 */
public class RoamAgent extends Agent {
	
	public static class Cfg extends Agent.Cfg {
		
		public Cfg() {
			timerPeriodMs = 1000;
		}

		public Double destinationTolerance = 10.0;
		
		public Double wallBorderMm = 10.0; // TODO another magic number... at least, would be good to document somewhere
			// the robot position is kept at least 105 mm plus this border away from the wall
		
		@Required @NoDefault
		public String blockActualPos = "actualPos/robot?";
		
		@Required @NoDefault
		public String blockDestination = "destination/robot?";
		
	}
	
	private final Cfg cfg;
	
	public RoamAgent(Cfg cfg) {
		super(cfg);
		this.cfg = cfg;
	}

	private long latestNextChange = 0;
	
	@Override protected void senseSelectAct() {
		Position actualPos = space.read(cfg.blockActualPos);
		
		if (actualPos == null) return;

		Point2D destination = space.read(cfg.blockDestination);
				
		if ((destination != null) && (actualPos.distance(destination) > cfg.destinationTolerance) && (System.currentTimeMillis() < latestNextChange)) {
			return;
		}
		
		double centralBorderX = TurtleConstants.RADIUS_MM + cfg.wallBorderMm;
		double centralBorderY = TurtleConstants.RADIUS_MM + cfg.wallBorderMm;
		
		// TODO not nice - leaking physical specifics about the test environment 
		destination = new Point2D.Double(
				centralBorderX + Math.random() * (VlabConstants.WIDTH_MM - 2 * centralBorderX),
				centralBorderY + Math.random() * (VlabConstants.HEIGHT_MM - 2 * centralBorderY)
		);
		
		space.write(cfg.blockDestination, destination);
		
		log(1, "new destination [%s, %s]", destination.getX(), destination.getY());
		
		latestNextChange = System.currentTimeMillis() + (long) (actualPos.distance(destination) * 30);	// TODO dirty - should depend on angle as well
	}
	
}
