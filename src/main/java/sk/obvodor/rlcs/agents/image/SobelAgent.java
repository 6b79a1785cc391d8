/*
 * Computes a Sobel edge strength for each band separately, adding the absolute horizontal and
 * vertical responses and clipping the sum at 255. filter never writes the outermost rows and
 * columns of the target. validate rejects a custom output type or size because filter writes the
 * target at the source coordinates.
 */
package sk.obvodor.rlcs.agents.image;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class SobelAgent extends ImageFilterAgent {

	public static class Cfg extends ImageFilterAgent.Cfg {
	
		public boolean horizontal = true;
		
		public boolean vertical = true;
		
		@Override
		public void validate() {
			if (outputImageType != null || outputWidth != null || outputHeight != null)
				throw new IllegalArgumentException("Custom output image type and/or size not supported!");
			super.validate();
		}
	}

	private Cfg cfg;
	
	public SobelAgent(Cfg cfg) {
		super(cfg);
		this.cfg = cfg;
	}

	@Override
	protected void filter(BufferedImage sourceImage, BufferedImage targetImage) {
		Raster sr = sourceImage.getRaster();
		WritableRaster tr = targetImage.getRaster();
		
		for (int c = 0; c < sr.getNumBands(); c++) {
			// The window's left column (nw, w, sw) and centre column (n, p, s) are loaded before
			// the inner loop; each step reads only the right column.
			for (int j = 1, i; j < sourceImage.getHeight() - 1; j++) {
				int nw = sr.getSample(0, j - 1, c);
				int w = sr.getSample(0, j, c);
				int sw = sr.getSample(0, j + 1, c);
				
				int n = sr.getSample(1, j - 1, c);
				int p = sr.getSample(1, j, c);
				int s = sr.getSample(1, j + 1, c);

				// slide the 3x3 window to the right, reusing the already read columns
				for (i = 1; i < sourceImage.getWidth() - 1; i++) {
					int ne = sr.getSample(i + 1, j - 1, c);
					int e = sr.getSample(i + 1, j, c);
					int se = sr.getSample(i + 1, j + 1, c);
					
					int v = 0;
					
					if (cfg.horizontal)
						v += Math.abs(nw + 2 * w + sw - (ne + 2 * e + se));

					if (cfg.vertical)
						v += Math.abs(nw + 2 * n + ne - (sw + 2 * s + se));

					tr.setSample(i, j, c, Math.min(v, 255));
					
					// Shifts the centre column to the left and the right column to the centre for
					// the next i.
					nw = n;
					n = ne;
					w = p;
					p = e;
					sw = s;
					s = se;
				}
			}
		}
	}
}
