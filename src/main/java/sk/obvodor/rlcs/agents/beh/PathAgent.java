/*
 * Drives a robot around a closed polygonal path. validate() parses the configured path into
 * points. Each tick the agent writes the current point as the destination with the configured
 * priority, and once the actual position is within tolerance it advances to the next point,
 * wrapping back to the first.
 */
package sk.obvodor.rlcs.agents.beh;

import java.awt.geom.Point2D;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.data.Position;

/**
 * This agent provides set destinations with path following capability.
 */
public class PathAgent extends Agent {
	
	public static class Cfg extends Agent.Cfg {
		
		public Cfg() {
			timerPeriodMs = 1000;
		}

		public Double destinationTolerance = 10.0;

		@Required
		public String path;

		public Float priority = 0.0f;
		
		@Required @NoDefault
		public String blockActualPos = "actualPos/robot?";
		
		@Required @NoDefault
		public String blockDestination = "destination/robot?";
		
		@Override
		public void validate() {
			super.validate();
			
			// Points are separated by spaces, commas or semicolons and coordinates by a colon,
			// e.g. "0:0, 100:50" gives two points.
			String[] pathStrings = path.split("[ ,;]+");
			if (pathStrings.length < 2) { // we want at least 2 points
				throw new IllegalArgumentException("Path must consist of at least 2 points!");
			}
			
			pathPoints = new Point2D[pathStrings.length];
			for (int i = 0; i < pathStrings.length; i++) {
				String[] pointCoords = pathStrings[i].split(":");
				if (pointCoords.length != 2) {
					throw new IllegalArgumentException("Path point must consist of two colon delimited numbers!");
				}
				pathPoints[i] = new Point2D.Double(Double.valueOf(pointCoords[0]), Double.valueOf(pointCoords[1]));
			}
		}
		
		/**
		 * Set only by validate(), so senseSelectAct relies on validate having run first.
		 */
		transient private Point2D[] pathPoints;
	}
	
	private final Cfg cfg;
	
	public PathAgent(Cfg cfg) {
		super(cfg);
		this.cfg = cfg;
	}
	
	private int currentPathIndex = 0;
	
	@Override protected void senseSelectAct() {
		Point2D destination = cfg.pathPoints[currentPathIndex];
		space.write(cfg.blockDestination, destination, 0L, cfg.priority);
		
		Position actualPos = space.read(cfg.blockActualPos);
		
		if ((actualPos != null) && !(actualPos.distance(destination) > cfg.destinationTolerance)) {
			// Wraps around: with 3 points, index 2 goes back to 0.
			currentPathIndex = (currentPathIndex + 1) % cfg.pathPoints.length;
			destination = cfg.pathPoints[currentPathIndex];

			space.write(cfg.blockDestination, destination, 0L, cfg.priority);

			log(1, "new destination [%s, %s] (path point %s)", destination.getX(), destination.getY(), currentPathIndex + 1);
		}
	}
	
}
