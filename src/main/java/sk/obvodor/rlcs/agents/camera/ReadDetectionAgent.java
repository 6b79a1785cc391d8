/*
 * Polls a text file of camera detections, parses it with a small state machine, and publishes both
 * the raw parse and robot positions converted into lab coordinates. The constructor builds a fixed
 * transform from a reference frame spanned by three points to lab coordinates from VlabCfg values.
 * Each poll builds the matching reference-to-image transform from the detected points, inverts it
 * and chains the two to map image pixels to lab coordinates. Reference points read as (0,0) are
 * replaced by the last value seen at the same index, kept across polls in _rememberedRefPoints.
 */
package sk.obvodor.rlcs.agents.camera;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.data.DetectionData;
import sk.obvodor.rlcs.data.Position;
import sk.obvodor.vlabcfg.VlabCfg;

public class ReadDetectionAgent extends Agent
{
	public ReadDetectionAgent(Cfg cfg)
	{
		super(cfg);

		_cfg = cfg;

		try
		{
			_url = new URL(cfg.detectionFileURL);
		} catch (MalformedURLException e)
		{
			throw new RuntimeException(e.toString(), e);
		}

		if (!VlabCfg.ready())
			throw new RuntimeException("VlabCfg not accessible.");

		int rp1x = getIntFromVlabCfg("refpoint1_pos_x"), rp1y = getIntFromVlabCfg("refpoint1_pos_y"), rp2x = getIntFromVlabCfg("refpoint2_pos_x"), rp2y = getIntFromVlabCfg("refpoint2_pos_y"), rp3x = getIntFromVlabCfg("refpoint3_pos_x"), rp3y = getIntFromVlabCfg("refpoint3_pos_y");

		// Point 1 is the origin and points 2 and 3 the unit axes: with rp1=(100,100),
		// rp2=(1100,100), rp3=(100,900), reference (1,0) maps to (1100,100), (0,1) to (100,900)
		// and (0.5,0.5) to (600,500).
		_ref2lab = new AffineTransform(rp2x - rp1x, rp2y - rp1y, rp3x - rp1x, rp3y - rp1y,
				rp1x, rp1y);
	}

	private Cfg								_cfg;
	private URL								_url;

	private static int getIntFromVlabCfg(String name)
	{
		int val = VlabCfg.getInt(name, 1);
		// A result of -1 is taken as a failed lookup and aborts construction.
		if (val == -1) throw new RuntimeException("Failed to load value '" + name
				+ "' from vlabcfg.");
		return val;
	}

	private static final Pattern	patternRefPoint		= Pattern
																.compile("\\[([0-9]+) ([0-9]+)\\]");
	private static final Pattern	patternRobot		= Pattern
																.compile("\\[([0-9]+) ([0-9]+) (-?[0-9]\\.[0-9]+)\\]");
	private static final Pattern	patternDetectTime	= Pattern
																.compile("[0-9]+ [0-9]+ [0-9]+ [0-9]+ [0-9]+ [0-9]+ [0-9]+\\.[0-9]+");
	private static final Pattern	patternFrameTimes	= Pattern
																.compile("([0-9]+) [0-9]+ [0-9]+");

	public static class RawData
	{
		public Collection<Point2D>	refPoints;
		public Collection<Point2D>	rememberedRefPoints;
		public Collection<Position>	robots;
		public long					timestamp;

		public RawData(Collection<Point2D> refPoints, Collection<Point2D> rememberedRefPoints,
				Collection<Position> robots, long timestamp)
		{
			// Read-only views; the remembered points arrive as Arrays.asList over the agent's
			// array, which the list stays backed by, so later updates of that array show through
			// this object.
			this.refPoints = Collections.unmodifiableCollection(refPoints);
			this.rememberedRefPoints = Collections.unmodifiableCollection(rememberedRefPoints);
			this.robots = Collections.unmodifiableCollection(robots);
			this.timestamp = timestamp;
		}
	}

	private Point2D[]		_rememberedRefPoints	= new Point2D[3];
	private AffineTransform	_ref2lab;

	@Override
	protected void senseSelectAct()
	{
		BufferedReader reader = null;
		try
		{

			/*
			 * File format contains non-empty lines of following types, in
			 * this order: 1. "Reference points" - mandatory header at start
			 * of file 2. "[%u %u]" - coord of reference point, expected
			 * exactly 3 times 3. "Positions of robots" - mandatory header 4.
			 * "[%u %u %f]" - coord of robot 5. "Detect time" - mandatory
			 * header 6. "%u %u %u %u %u %u %f" - detection time 7. "Frame
			 * download time" - mandatory header 8. "%u %u %u" - frame
			 * download times, last line of file
			 */

			int state = 0; // 0 = start; 1 = refPos; 2 = robotPos; 3 =
							// detectTime; 4 = frameTime; 5 = OK; 6 = error
			Collection<Point2D> refPoints = new ArrayList<Point2D>(3);
			Collection<Position> robots = new ArrayList<Position>(3);
			Long detectTime = null;
			Long frameTime = null;

			reader = new BufferedReader(new InputStreamReader(_url.openStream()));

			while (state != 5 && state != 6)
			{
				String line = reader.readLine();

				if (line == null)
				{
					// End of file is the only way to succeed, and only after the frame-times line
					// has been read; ending in any earlier state is an error.
					if (state == 4 && frameTime != null) state = 5;
					else
					{
						log(0, "parse error: unexpected EOF");
						state = 6;
					}
					continue;
				}

				if (line.length() == 0) continue;

				switch (state)
				{
				case 0:
					if (!line.equals("Reference points"))
					{
						state = 6;
						log(0, "parse error: expected reference points header");
						break;
					}
					state = 1;
					break;

				case 1:
					// Exactly three point lines are taken; with fewer, the robots header fails the
					// point pattern and ends the parse, and after three the next line must be that
					// header.
					if (refPoints.size() < 3)
					{
						Matcher match = patternRefPoint.matcher(line);

						if (!match.matches())
						{
							state = 6;
							log(0, "parse error: expected reference point coordinates");
							break;
						}

						int x = Integer.parseInt(match.group(1));
						int y = Integer.parseInt(match.group(2));

						refPoints.add(new Point(x, y));
					}
					else if (line.equals("Positions of robots")) state = 2;
					else
					{
						state = 6;
						log(0, "parse error: expected robots header");
						break;
					}
					break;

				case 2:
					if (line.equals("Detect time"))
					{
						state = 3;
						break;
					}

					Matcher match = patternRobot.matcher(line);
					if (!match.matches())
					{
						state = 6;
						log(0, "parse error: expected robot position or detection time header");
						break;
					}

					int x = Integer.parseInt(match.group(1));
					int y = Integer.parseInt(match.group(2));
					double h = Double.parseDouble(match.group(3));

					// With singleRobot only the first robot is kept, but later robot lines are
					// still checked against the pattern.
					if (_cfg.singleRobot && !robots.isEmpty()) break;

					robots.add(new Position(x, y, h));
					break;

				case 3:
					if (detectTime == null)
					{
						if (!patternDetectTime.matcher(line).matches())
						{
							state = 6;
							log(0, "parse error: expected detection time");
							break;
						}
						// The detection time is only validated; 0L merely marks that its line has
						// been seen.
						detectTime = 0L;
						break;
					}

					if (!line.equals("Frame download time"))
					{
						state = 6;
						log(0, "parse error: expected frame download time header");
						break;
					}
					state = 4;
					break;

				case 4:
					if (frameTime == null)
					{
						match = patternFrameTimes.matcher(line);

						if (!match.matches())
						{
							state = 6;
							log(0, "parse error: expected frame download times");
							break;
						}
						// Integer division by 1000, so a first field of 1234567 gives 1234.
						frameTime = Long.parseLong(match.group(1)) / 1000;
						break;
					}
					state = 6;
					log(0, "parse error: expected end of file");
					break;
				}
			}

			// On any parse error nothing is written for this poll.
			if (state != 5) return;

			RawData rawData = new RawData(refPoints, Arrays.asList(_rememberedRefPoints),
					robots, frameTime);

			// Raw data is written before missing points are substituted, so it holds the points
			// exactly as detected.
			space.write(_cfg.blockDetectionData + "/raw", rawData);

			Point2D[] refPointsArr = refPoints.toArray(new Point2D[0]);
			for (int i = 0; i < 3; ++i)
			{
				// (0,0) marks an undetected point; one never seen at that index stops the poll
				// after the raw data but before DetectionData is written.
				if (refPointsArr[i].getX() == 0 && refPointsArr[i].getY() == 0)
				{
					refPointsArr[i] = _rememberedRefPoints[i];
					if (refPointsArr[i] == null)
					{
						log(0, "not all reference points detected!");
						return;
					}
				}
				else _rememberedRefPoints[i] = refPointsArr[i];
			}

			AffineTransform ref2img = new AffineTransform(refPointsArr[1].getX()
					- refPointsArr[0].getX(), refPointsArr[1].getY() - refPointsArr[0].getY(),
					refPointsArr[2].getX() - refPointsArr[0].getX(), refPointsArr[2].getY()
							- refPointsArr[0].getY(), refPointsArr[0].getX(),
					refPointsArr[0].getY());

			// Collinear reference points make the inversion throw, which the catch below logs.
			// After inversion and pre-concatenation the transform maps image pixels to reference
			// coordinates and then to lab coordinates.
			ref2img = ref2img.createInverse();

			ref2img.preConcatenate(_ref2lab);

			Collection<Position> positions = new ArrayList<Position>(robots.size());
			for (Position p : robots)
			{
				Point2D pos = ref2img.transform(p.asPoint2D(), null);
				double h = p.getHeading();
				// The heading is carried through the transform by mapping a point one unit ahead
				// and taking the direction between the two mapped points, which covers rotation,
				// scaling and any axis flip between image and lab.
				Point2D.Double posDir = new Point2D.Double(p.getX() + Math.cos(h), p.getY()
						+ Math.sin(h));
				ref2img.transform(posDir, posDir);
				positions.add(new Position(pos.getX(), pos.getY(), Position.directionTo(pos,
						posDir)));
			}

			DetectionData data = new DetectionData(frameTime, positions, ref2img);

			space.write(_cfg.blockDetectionData, data);

			log(4, "detection data written to space");

		} catch (Exception e)
		{
			// Any failure, including I/O and number parsing, is only logged.
			log(0, e);
		} finally
		{
			try
			{
				if (reader != null) reader.close();
			} catch (Exception e)
			{
			}
		}

	}

	public static class Cfg extends Agent.Cfg
	{
		public Cfg()
		{
			timerPeriodMs = 300;
		}

		@Required
		@NoDefault
		public String	detectionFileURL	= "file:///var/www/imgcalib/robots.txt";

		/**
		 * Keeps only the first robot line of each file.
		 */
		public boolean	singleRobot			= false;

		@Required
		@NoDefault
		public String	blockDetectionData	= "detectionData";
	}
}
