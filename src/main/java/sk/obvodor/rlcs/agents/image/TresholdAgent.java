/*
 * Turns a gray image into a one-bit image: a sample below treshold becomes 0 and any other becomes
 * 1. The constructor presets the GRAY input and BW output types, and validate rejects any others.
 */
package sk.obvodor.rlcs.agents.image;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class TresholdAgent extends ImageFilterAgent {

	public static class Cfg extends ImageFilterAgent.Cfg {

		public Cfg() {
			inputImageType = ImageType.GRAY;
			outputImageType = ImageType.BW;
		}

		@Override
		public void validate() {
			if (! ImageType.GRAY.equals(inputImageType) || ! ImageType.BW.equals(outputImageType))
				throw new IllegalArgumentException("inputImageType and outputImageType must be GRAY and BW!");

			super.validate();
		}
		
		public int treshold = 100;
	}
	
	private Cfg cfg;

	public TresholdAgent(Cfg cfg) {
		super(cfg);
		this.cfg = cfg;
	}

	@Override
	protected void filter(BufferedImage sourceImage, BufferedImage targetImage) {
		Raster sr = sourceImage.getRaster();
		WritableRaster tr = targetImage.getRaster();
		
		for (int i = 0; i < sourceImage.getWidth(); i++) {
			for (int j = 0; j < sourceImage.getHeight(); j++) {
				// With treshold 100, a sample of 99 becomes 0 and a sample of 100 becomes 1.
				tr.setSample(i, j, 0, sr.getSample(i, j, 0) < cfg.treshold ? 0 : 1);
			}
		}
	}
}
