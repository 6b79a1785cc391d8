/*
 * Inverts every 8-bit sample through a lookup table that maps v to 255 - v, the same for all
 * bands; for example 0 becomes 255 and 200 becomes 55.
 */
package sk.obvodor.rlcs.agents.image;

import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;

public class InvertAgent extends ImageFilterAgent {

	public static class Cfg extends ImageFilterAgent.Cfg {
	
	}

	private LookupOp invertOp;
	
	public InvertAgent(Cfg cfg) {
		super(cfg);
		
		byte[] lookup = new byte[256];
		
		for (int i = 0; i < 256; i++)
			lookup[i] = (byte)(255 - i);
		
		invertOp = new LookupOp(new ByteLookupTable(0, lookup), null);
	}

	@Override
	protected void filter(BufferedImage sourceImage, BufferedImage targetImage) {
		invertOp.filter(sourceImage, targetImage);
	}
}
