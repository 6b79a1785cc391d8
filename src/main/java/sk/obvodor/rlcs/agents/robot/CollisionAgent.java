/*
 * Every 10 ms by default, builds a Collision for one robot from its actual position, the four
 * walls of the field and the positions of the other detected robots, and writes it to
 * blockCollision, where AvoidAgent reads it under the same default name. When this robot's actual
 * position is unknown, Collision.ALL is written instead. Robots identified by number use their own
 * actual-position block when it holds a value, else their detected position, and this robot's own
 * detection is left out.
 */
package sk.obvodor.rlcs.agents.robot;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.constants.VlabConstants;
import sk.obvodor.rlcs.data.Collision;
import sk.obvodor.rlcs.data.DetectionData;
import sk.obvodor.rlcs.data.Position;

public class CollisionAgent extends Agent
{
	public static class Cfg extends Agent.Cfg
	{
		{ timerPeriodMs = 10; }
		
		@Agent.Cfg.Required public Integer robotNum;
		@Agent.Cfg.Required @Agent.Cfg.NoDefault public String blockDetectionData = "detectionData";
		@Agent.Cfg.Required @Agent.Cfg.NoDefault public String blockActualPos = "actualPos/robot?";
		@Agent.Cfg.Required @Agent.Cfg.NoDefault public String blockCollision = "collision/robot?";
	}
	private final Cfg cfg;
	
	public CollisionAgent(Cfg cfg)
	{
		super(cfg);
		this.cfg = cfg;
	}
	
	/**
	 * The field is the rectangle from (0, 0) to (WIDTH_MM, HEIGHT_MM), stored as four segments
	 * joined corner to corner; it is built once when the class loads and shared by all instances.
	 */
	private static final Collection<Line2D> walls = new ArrayList<Line2D>();
	static
	{
		final float minX = 0;
		final float minY = 0;
		final float maxX = VlabConstants.WIDTH_MM;
		final float maxY = VlabConstants.HEIGHT_MM;
		final Point2D[] corners = // TODO configure field size
			{
				new Point2D.Double(minX, minY),
				new Point2D.Double(minX, maxY),
				new Point2D.Double(maxX, maxY),
				new Point2D.Double(maxX, minY),
			};
		walls.add(new Line2D.Double(corners[0], corners[1]));
		walls.add(new Line2D.Double(corners[1], corners[2]));
		walls.add(new Line2D.Double(corners[2], corners[3]));
		walls.add(new Line2D.Double(corners[3], corners[0]));
	}
	
	@Override
	protected void senseSelectAct()
	{
		Position pos = space.read(cfg.blockActualPos);
		Collision coll;
		if(pos == null)
		{
			coll = Collision.ALL;
		}
		else
		{
			//LATER reuse collection
			//LATER (incorporate) limit collision detection range (maxSensDistMm)
			
			//LATER (?) filter out non-obstacle robots
			
			DetectionData detectionData = space.read(cfg.blockDetectionData);
			
			// Missing detection data leaves the list empty, so only the walls count as obstacles.
			Collection<Position> positions = new ArrayList<Position>(detectionData == null ? 0 : detectionData.getRobots().size());
			if(detectionData != null) for(DetectionData.Robot r : detectionData.getRobots())
			{
				Position robotPos;
				
				Integer robotNum = r.robotNum;
				if(robotNum != null)
				{
					if(robotNum.intValue() == cfg.robotNum.intValue()) continue;
					// An identified robot's actual-position block is used in preference to the
					// detected position; the detection is the fallback when that block is empty.
					robotPos = space.read(r.blockActualPos);
					if(robotPos == null) robotPos = r.position;
				}
				else
				{
					// The skip test below requires both a distance under 80 and a heading
					// difference under π/2; a detection 50 away and 1 rad off is skipped, while
					// one 50 away and 2 rad off is kept as an obstacle.
					robotPos = r.position;
					// skip an unidentified detection that is most likely this robot itself
					if(robotPos.distance(pos) < 80 && Math.abs(robotPos.headingDiff(pos)) < Math.PI / 2) continue;
				}
				
				positions.add(robotPos);
			}

			coll = new Collision(pos, walls, positions);
		}
		
		space.write(cfg.blockCollision, coll);
	}
}
