/*
 * Applies an affine transform, built from the config's scale, shear and translation values, to the
 * source image using AffineTransformOp. The interpolation setting maps to the op's interpolation
 * constant. The output image type is rejected in validate and hidden from the listed fields, so
 * the target keeps the source's colour model; output size can still be set.
 */
package sk.obvodor.rlcs.agents.image;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.Set;

public class TransformAgent extends ImageFilterAgent {
	
	public static class Cfg extends ImageFilterAgent.Cfg {

		public enum Interpolation {
			NEAREST(AffineTransformOp.TYPE_NEAREST_NEIGHBOR),
			BILINEAR(AffineTransformOp.TYPE_BILINEAR),
			BICUBIC(AffineTransformOp.TYPE_BICUBIC);
			
			private final int value;
			
			private Interpolation(int value) {
				this.value = value;
			}
			
			public int getValue() {
				return value;
			}
		};
	
		public Interpolation interpolation = Interpolation.BILINEAR;
		
		public double scaleX = 1;
		
		public double scaleY = 1;
		
		public double shearX = 0;
		
		public double shearY = 0;
		
		public double translateX = 0;
		
		public double translateY = 0;
		
		@Override
		public void validate() {
			if (outputImageType != null)
				throw new IllegalArgumentException("Custom output image type not supported!");
			super.validate();
		}

		@Override
		public Set<String> getHiddenFields() {
			return hideFields(super.getHiddenFields(), "outputImageType");
		}
	}

	protected AffineTransformOp transformOp;
	
	public TransformAgent(Cfg cfg) {
		super(cfg);
		
		// AffineTransform takes (m00, m10, m01, m11, m02, m12), so x' = scaleX*x + shearX*y +
		// translateX and y' = shearY*x + scaleY*y + translateY; with scaleX 2 and translateX 10, x
		// = 5 maps to 20.
		AffineTransform transform = new AffineTransform(
				cfg.scaleX, cfg.shearY,
				cfg.shearX, cfg.scaleY,
				cfg.translateX, cfg.translateY);
		
		transformOp = new AffineTransformOp(transform, cfg.interpolation.getValue());
	}

	@Override
	protected void filter(BufferedImage sourceImage, BufferedImage targetImage) {
		transformOp.filter(sourceImage, targetImage);
	}
}
