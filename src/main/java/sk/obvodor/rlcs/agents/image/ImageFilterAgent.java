/*
 * Base class for image filters that read an image from one space block and write a filtered image
 * to another. Each senseSelectAct run fetches the source image and checks it against an optional
 * input type. It then reuses the previous target image if its size and colour model still fit, and
 * otherwise allocates a new one. With both images locked, it can copy the source into the target
 * and then calls the filter hook. Finally it writes the target with a priority and validity taken
 * from the config or the source block. Subclasses override one of the two filter methods.
 */
package sk.obvodor.rlcs.agents.image;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.agentspace.Space;

public class ImageFilterAgent extends Agent {

	public static class Cfg extends Agent.Cfg {

		@Required
		public String blockSourceImage;
				
		@Required
		public String blockTargetImage;
		
		public Float priority;
		
		public Long validity;
		
		/**
		 * Maps each config name to a BufferedImage type constant, which is used to build the
		 * output colour model.
		 */
		public enum ImageType {
			RGB(BufferedImage.TYPE_INT_RGB),
			RGBA(BufferedImage.TYPE_INT_ARGB),
			GRAY(BufferedImage.TYPE_BYTE_GRAY),
			BW(BufferedImage.TYPE_BYTE_BINARY);
			
			private int value;
			
			private ImageType(int value) {
				this.value = value;
			}
			
			public int getValue() {
				return value;
			}
		}

		public ImageType inputImageType;
		public ImageType outputImageType;
		
		public Integer outputWidth;
		public Integer outputHeight;
		
		/**
		 * When true, the target first receives the source pixels, so a subclass that only
		 * overrides filter(targetImage) works on a copy of the input.
		 */
		public Boolean copyBeforeFilter = false;

		public Cfg() {
			triggers = "$blockSourceImage";
		}
	}
	
	private final Cfg cfg;
	
	private ColorModel outputColorModel;
	
	public ImageFilterAgent(Cfg cfg) {
		super(cfg);
		this.cfg = cfg;
		
		// A fixed output type fixes the colour model once, from a 1x1 image of that type;
		// otherwise it is taken from each source image in senseSelectAct.
		if (cfg.outputImageType != null)
			outputColorModel = new BufferedImage(1, 1, cfg.outputImageType.getValue()).getColorModel();

		trigger();
	}
	
	/*
	 * Called with both images locked.
	 * By default delegates to filter(targetImage).
	 */
	protected void filter(BufferedImage sourceImage, BufferedImage targetImage) {
		filter(targetImage);
	}
	
	/*
	 * Filters the target image in place.
	 * Does nothing by default.
	 */
	protected void filter(BufferedImage targetImage) {
	}
	
	@Override
	protected void senseSelectAct() {
		// If the block is missing, the image is null and the run ends with a log message, and
		// nothing is written.
		Space.Block block = space.getBlock(cfg.blockSourceImage);
		BufferedImage sourceImage = block == null ? null : (BufferedImage)block.getValue();
		
		if (sourceImage == null) {
			log(5, "no source image in block '" + cfg.blockSourceImage + "'");
			return;
		}
		
		// RGB accepts any colour model with at least three components, so RGBA sources pass too;
		// GRAY and BW compare the exact image type, and BW also requires one bit per pixel.
		if (cfg.inputImageType != null) {
			boolean ok = false;
			switch (cfg.inputImageType) {
				case RGB:
					ok = sourceImage.getColorModel().getNumComponents() >= 3;
					break;
				case RGBA:
					ok = sourceImage.getColorModel().getNumComponents() == 4;
					break;
				case GRAY:
					ok = sourceImage.getType() == BufferedImage.TYPE_BYTE_GRAY;
					break;
				case BW:
					ok = sourceImage.getType() == BufferedImage.TYPE_BYTE_BINARY && sourceImage.getColorModel().getPixelSize() == 1;
					break;
			}
			
			if (! ok) {
				log(0, "unsupported input image type");
				return;
			}
		}
		
		// Output size defaults to the source size.
		int width = cfg.outputWidth == null ? sourceImage.getWidth() : cfg.outputWidth;
		int height = cfg.outputHeight == null ? sourceImage.getHeight() : cfg.outputHeight;

		if (cfg.outputImageType == null)
			outputColorModel = sourceImage.getColorModel();

		BufferedImage targetImage = space.read(cfg.blockTargetImage);

		// The target read back from the block is reused only if it is a different object from the
		// source, so the filter never writes into the image it is reading, and only if its size
		// and colour model match.
		boolean reuse = targetImage != null
				&& targetImage != sourceImage
				&& targetImage.getWidth() == width
				&& targetImage.getHeight() == height
				&& targetImage.getColorModel().equals(outputColorModel);
		
		// Without a fixed output type, the image type must also match the source. If reuse is
		// still true here, targetImage is non-null.
		if (cfg.outputImageType == null)
			reuse = reuse && targetImage.getType() == sourceImage.getType();
		
		if (! reuse) {
			WritableRaster r;
			boolean alphaPremultiplied;
			
			// A raster made from the source keeps its sample layout and alpha premultiplication; a
			// raster made from a fixed colour model is not premultiplied.
			if (cfg.outputImageType == null) {
				r = sourceImage.getRaster().createCompatibleWritableRaster(width, height);
				alphaPremultiplied = sourceImage.isAlphaPremultiplied();
			}
			else {
				r = outputColorModel.createCompatibleWritableRaster(width, height);
				alphaPremultiplied = false;
			}
			
			targetImage = new BufferedImage(outputColorModel, r, alphaPremultiplied, null);
		}
		
		// Both images are locked in source-then-target order during copying and filtering.
		// ImageStreamAgent locks an image while encoding it, so it cannot encode a half-written
		// result.
		synchronized (sourceImage) { synchronized (targetImage) {
			if (cfg.copyBeforeFilter) {
				// copy the source image into the target image before filtering
				if (sourceImage.getColorModel().isCompatibleSampleModel(targetImage.getRaster().getSampleModel()))
					sourceImage.copyData(targetImage.getRaster());
				else {
					Graphics g = targetImage.getGraphics();
					g.drawImage(sourceImage, 0, 0, null);
					g.dispose();
				}
			}
			
			filter(sourceImage, targetImage);
		}}
		
		// Unset priority or validity inherit from the source block; a set validity counts from
		// now, so 500 gives validTo = now + 500 ms.
		float priority = cfg.priority == null ? block.getPriority() : cfg.priority;
		long validFrom = cfg.validity == null ? block.getValidFrom() : System.currentTimeMillis();
		long validTo =  cfg.validity == null ? block.getValidTo() : validFrom + cfg.validity;
		space.write(cfg.blockTargetImage, targetImage, validFrom, validTo, priority);

		log(4, "image written to block '" + cfg.blockTargetImage + "'");
	}
}
