/*
 * Warps a camera image into a top-down lab view: on each trigger it takes the image-to-lab
 * transform from the detection data block, follows it with a lab-millimetre-to-pixel mapping for
 * the destination size, and lets the inherited transform agent apply the result. filter relies on
 * the transform stored by senseSelectAct.
 */
package sk.obvodor.rlcs.agents.camera;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.Set;

import sk.obvodor.rlcs.agents.image.TransformAgent;
import sk.obvodor.rlcs.constants.VlabConstants;
import sk.obvodor.rlcs.data.DetectionData;

public class ImageTransformAgent extends TransformAgent
{
	public ImageTransformAgent(Cfg cfg)
	{
		super(cfg);
		_cfg = cfg;
	}

	private Cfg			_cfg;

	private AffineTransform	_transform;

	@Override
	protected void senseSelectAct(int trigPort)
	{
		// Without detection data the call stops here, so no transformed image is produced until a
		// detection has arrived.
		DetectionData det = space.read(_cfg.blockDetectionData);
		if (det == null) return;

		_transform = det.getTransform();

		super.senseSelectAct(trigPort);
	}

	@Override
	protected void filter(BufferedImage src, BufferedImage dest)
	{
		// Maps lab millimetres to destination pixels with y flipped: x' = x*W/WIDTH_MM and y' = H
		// - y*H/HEIGHT_MM, so lab (0,0) lands at pixel (0,H) and (WIDTH_MM,HEIGHT_MM) at (W,0).
		AffineTransform tr = new AffineTransform(dest.getWidth() / (double) VlabConstants.WIDTH_MM, 0.0, 0.0,
				-dest.getHeight() / (double) VlabConstants.HEIGHT_MM, 0.0, dest.getHeight());

		// Pre-concatenation applies tr after the detection transform, giving image pixel to lab
		// millimetre to destination pixel.
		_transform.preConcatenate(tr);
		transformOp = new AffineTransformOp(_transform, _cfg.interpolation.getValue());

		super.filter(src, dest);
	}

	public static class Cfg extends TransformAgent.Cfg
	{
		public Cfg()
		{
			blockSourceImage = "calibratedImage";
			blockTargetImage = "transformedImage";
			triggers = "$blockSourceImage, $blockDetectionData";
		}

		@Required
		@NoDefault
		public String	blockDetectionData	= "detectionData";

		@Override
		public Set<String> getHiddenFields()
		{
			return hideFields(super.getHiddenFields(), "scaleX", "scaleY", "shearX",
					"shearY", "translateX", "translateY");
		}
	}
}
