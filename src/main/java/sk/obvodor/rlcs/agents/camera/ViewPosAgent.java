/*
 * Draws red markers over an image for robot positions and destinations read from configured space
 * blocks. senseSelectAct gathers the current values, skips work when no new image arrived and
 * nothing changed, and otherwise hands over to the inherited processing, then swaps current and
 * last lists so the values just read become the baseline for the next comparison.
 */
package sk.obvodor.rlcs.agents.camera;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;

import sk.obvodor.rlcs.agents.image.ImageFilterAgent;
import sk.obvodor.rlcs.constants.VlabConstants;
import sk.obvodor.rlcs.data.Position;

public class ViewPosAgent extends ImageFilterAgent
{
	private final Cfg		cfg;
	private String[]		posBlocks;
	private String[]		destBlocks;

	public ViewPosAgent(Cfg cfg)
	{
		super(cfg);
		this.cfg = cfg;
		// Block names may be separated by semicolons, commas or whitespace.
		posBlocks = cfg.blocksPosition.split("[;,\\s]+");
		destBlocks = cfg.blocksDestination.split("[;,\\s]+");
	}

	private Collection<Position>	positions = new ArrayList<Position>();
	private Collection<Point2D>		destinations = new ArrayList<Point2D>();
	private Collection<Position>	lastPositions = new ArrayList<Position>();
	private Collection<Point2D>		lastDestinations = new ArrayList<Point2D>();

	@Override
	protected void senseSelectAct(int trigPort)
	{
		positions.clear();
		destinations.clear();

		for (String blockPos : posBlocks)
		{
			// Missing blocks are skipped, so each list follows which blocks are present, and
			// equals compares them in order.
			Position pos = space.read(blockPos);
			if (pos != null)
				positions.add(pos);
		}

		for (String blockDest : destBlocks)
		{
			Point2D dest = space.read(blockDest);
			if (dest != null)
				destinations.add(dest);
		}

		// redraw when a new image arrived or the positions/destinations changed
		if ((trigPort & 2) == 0
				&& positions.equals(lastPositions)
				&& destinations.equals(lastDestinations))
		{
			log(5, "no change");
			return;
		}

		super.senseSelectAct();

		// Swapping reuses the list pairs instead of allocating; the stale list left in positions
		// is cleared next call. It follows the super call because filter reads positions.
		Collection<Position> swapPositions = lastPositions;
		lastPositions = positions;
		positions = swapPositions;

		Collection<Point2D> swapDestinations = lastDestinations;
		lastDestinations = destinations;
		destinations = swapDestinations;
	}

	@Override
	protected void filter(BufferedImage img)
	{
		if (positions.isEmpty() && destinations.isEmpty()) return;

		Graphics2D g = img.createGraphics();

		AffineTransform transformSaved = g.getTransform();
		AffineTransform transformLab = new AffineTransform();
		// Scale then translate gives x' = x*W/WIDTH_MM and y' = (HEIGHT_MM - y)*H/HEIGHT_MM, so
		// drawing is in lab millimetres with y up and lab y=0 at the image bottom.
		transformLab.scale(img.getWidth() / (double) VlabConstants.WIDTH_MM, -img.getHeight() / (double) VlabConstants.HEIGHT_MM);
		transformLab.translate(0, -VlabConstants.HEIGHT_MM);

		for (Position pos : positions)
		{
			// Reset for each marker because translate and rotate accumulate.
			g.setTransform(transformLab);
			g.translate(pos.getPosX(), pos.getPosY());
			g.rotate(-pos.getHeading());

			// Sizes are lab millimetres and scale the stroke too: a 10 mm wide chevron whose arms
			// end 40 mm from the position on each axis.
			double d = 10, l = d * 4;

			g.setPaint(Color.RED);
			g.setStroke(new BasicStroke((float) d));
			g.draw(new Line2D.Double(-l, -l, 0, 0));
			g.draw(new Line2D.Double(l, -l, 0, 0));
		}

		for (Point2D dest : destinations)
		{
			g.setTransform(transformLab);
			g.translate(dest.getX(), dest.getY());

			// A cross 84 mm across with a 14 mm stroke.
			double l = 42, d = l / 3;

			g.setPaint(Color.RED);
			g.setStroke(new BasicStroke((float) d));
			g.draw(new Line2D.Double(-l, -l, l, l));
			g.draw(new Line2D.Double(-l, l, l, -l));
		}

		g.setTransform(transformSaved);
		g.dispose();
	}

	public static class Cfg extends ImageFilterAgent.Cfg
	{
		public Cfg()
		{
			// The source image gets trigger bit 0x02, which senseSelectAct tests to force a
			// redraw.
			triggers = "$blockSourceImage=0x02, $blocksPosition, $blocksDestination";
			copyBeforeFilter = true;
		}

		/** Names of space blocks containing positions of robots */
		@Required
		@NoDefault
		public String blocksPosition = "actualPos/robot?";

		/** Names of space blocks containing destinations for robots */
		@Required
		@NoDefault
		public String blocksDestination = "destination/robot?";
	}
}
