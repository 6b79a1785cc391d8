/*
 * Turns each source pixel into one gray value, a weighted sum of its red, green and blue samples.
 * The result is written to every band of the target. Cfg forces the output type to GRAY and
 * rejects any other.
 */
package sk.obvodor.rlcs.agents.image;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class GrayScaleAgent extends ImageFilterAgent {

	public static class Cfg extends ImageFilterAgent.Cfg {
		
		/**
		 * Default weights; for r=200, g=100, b=50 they give 42.5 + 71.54 + 3.605 = 117.645, which
		 * the int cast cuts to 117.
		 */
		public double red = 0.2125;
		public double green = 0.7154;
		public double blue = 0.0721;
		
		public Cfg() {
			outputImageType = ImageType.GRAY;
		}
		
		@Override
		public void validate() {
			// Checked before super.validate(), so a wrong output type fails here first.
			if (! ImageType.GRAY.equals(outputImageType))
				throw new IllegalArgumentException("outputImageType myst be GRAY!");
			
			super.validate();
		}
	}

	private Cfg cfg;
	
	public GrayScaleAgent(Cfg cfg) {
		super(cfg);
		this.cfg = cfg;
	}

	@Override
	protected void filter(BufferedImage sourceImage, BufferedImage targetImage) {
		Raster sr = sourceImage.getRaster();
		WritableRaster tr = targetImage.getRaster();
		
		// Walks the source dimensions and writes the target at the same coordinates.
		for (int i = 0; i < sourceImage.getWidth(); i++) {
			for (int j = 0; j < sourceImage.getHeight(); j++) {
				int r = sr.getSample(i, j, 0);
				// A gray source has a single colour band, which is its gray value.
				int g = sr.getNumBands() < 3 ? r : sr.getSample(i, j, 1);
				int b = sr.getNumBands() < 3 ? r : sr.getSample(i, j, 2);
				
				int gs = (int)(r * cfg.red + g * cfg.green + b * cfg.blue);
				
				for (int c = 0; c < tr.getNumBands(); c++)
					tr.setSample(i, j, c, gs);
			}
		}
	}
}
