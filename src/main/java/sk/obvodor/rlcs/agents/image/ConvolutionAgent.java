/*
 * Builds a convolution filter from a matrix typed as text. Cfg.validate parses matrixData into a
 * row-major float array. The constructor wraps that array in a Kernel and a ConvolveOp, which
 * filter then applies from the source image into the target image. The constructor reads
 * cfg.matrix, which only validate fills, so the Cfg must be validated before the agent is built.
 */
package sk.obvodor.rlcs.agents.image;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import sk.obvodor.rlcs.agentspace.Agent;

public class ConvolutionAgent extends ImageFilterAgent {

	public static class Cfg extends ImageFilterAgent.Cfg {
	
		@Required
		@Limited(min = 1, max = 10)
		public Integer matrixWidth;
		
		@Required
		@Limited(min = 1, max = 10)
		public Integer matrixHeight;
		
		@Required
		public String matrixData;
		
		public Boolean copyEdgePixels = false;
		
		// derived:
		
		private transient float[] matrix;
		
		@Override
		public void validate() {
			super.validate();
			// Rows are separated by ';' and values by one or more spaces; for example "0 1 0; 1 -4
			// 1; 0 1 0" with width 3 and height 3 gives nine floats. Each row is trimmed first, so
			// spaces around ';' are accepted.
			matrix = new float[matrixWidth * matrixHeight];
			String[] lines = matrixData.split(";");
			
			if (lines.length != matrixHeight)
				throw new IllegalArgumentException("Bad number of lines in the matrix data!");
			
			int i = 0;
			for (int line = 0; line < matrixHeight; line++) {
				String[] vals = lines[line].trim().split(" +");
				if (vals.length != matrixWidth)
					throw new IllegalArgumentException("Bad number of values in line " + line + " of the matrix data!");
				
				for (int col = 0; col < matrixWidth; col++)
					matrix[i++] = Float.parseFloat(vals[col]);
			}
		}
	}

	private ConvolveOp convolveOp;
	
	public ConvolutionAgent(Cfg cfg) {
		super(cfg);
		
		Kernel kernel = new Kernel(cfg.matrixWidth, cfg.matrixHeight, cfg.matrix);
		
		// EDGE_NO_OP copies the source pixels that the kernel cannot fully cover into the target,
		// while EDGE_ZERO_FILL sets them to zero.
		convolveOp = new ConvolveOp(kernel, cfg.copyEdgePixels ? ConvolveOp.EDGE_NO_OP : ConvolveOp.EDGE_ZERO_FILL, null);
	}

	@Override
	protected void filter(BufferedImage sourceImage, BufferedImage targetImage) {
		convolveOp.filter(sourceImage, targetImage);
	}
}
