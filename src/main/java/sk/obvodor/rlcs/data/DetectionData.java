/*
 * Bundles the robot poses detected at one timestamp with the source's transform. Each Position is
 * wrapped in a Robot, which identify can later tag with a number and a space key name. The robot
 * collection is unmodifiable, but each Robot inside it stays mutable through identify.
 */
package sk.obvodor.rlcs.data;

import com.microstepmis.xplatform.CustomXmlMappable;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class DetectionData implements CustomXmlMappable
{
	private long timestamp;
	private Collection<Robot> robots;
	
	private AffineTransform transform;	// from data source

	public static class Robot implements CustomXmlMappable
	{
		public final Position position;
		
		/**
		 * Both fields stay null until identify is called.
		 */
		public Integer robotNum;
		public String blockActualPos;

		private Robot(Position position)
		{
			this.position = position;
		}
		
		public void identify(int robotNum, String blockActualPos)
		{
			this.blockActualPos = blockActualPos;
			this.robotNum = new Integer(robotNum);
		}

		public class XmlMappable
		{
			public Position.XmlMappable position = Robot.this.position.getXmlMappable();
			public Integer robotNum = Robot.this.robotNum;
			public String blockActualPos = Robot.this.blockActualPos; 
		}

		public XmlMappable getXmlMappable()
		{
			return new XmlMappable();
		}
	}
	
	public DetectionData(long timestamp, Collection<Position> robots, AffineTransform transform) 
	{
		this.timestamp = timestamp;
		this.robots = new ArrayList<Robot>(robots.size());
		for (Position pos : robots)
			this.robots.add(new Robot(pos));
		this.robots = Collections.unmodifiableCollection(this.robots);
		// A null transform becomes the identity transform.
		this.transform = transform == null ? new AffineTransform() : transform;
	}
	
	public long getTimeStamp()
	{
		return timestamp;
	}
	
	public Collection<Robot> getRobots()
	{
		return robots;
	}
	
	/**
	 * Returns a copy, so callers cannot change the stored transform.
	 */
	public AffineTransform getTransform()
	{
		return new AffineTransform(transform);
	}
	
	public class XmlMappable
	{
		public long timestamp = DetectionData.this.timestamp;
		public Collection<Robot.XmlMappable> robots = new ArrayList<Robot.XmlMappable>();
		public String transform;
	}

	public Object getXmlMappable()
	{
		XmlMappable xmObj = new XmlMappable();
		
		for (Robot robot : robots)
			xmObj.robots.add(robot.getXmlMappable());
		
		// Writes the 2x3 affine matrix row by row with three decimals, e.g. the identity gives
		// [[1.000 0.000 0.000] [0.000 1.000 0.000]].
		xmObj.transform = String.format(
				"[[%.3f %.3f %.3f] [%.3f %.3f %.3f]]", 
				transform.getScaleX(), transform.getShearX(), transform.getTranslateX(),
				transform.getShearY(), transform.getScaleY(), transform.getTranslateY());
			
		return xmObj;
	}
}
