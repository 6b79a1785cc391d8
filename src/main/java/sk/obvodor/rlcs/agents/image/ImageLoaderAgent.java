/*
 * Decodes raw image bytes from one space block with ImageIO and writes the resulting BufferedImage
 * to another block. The bytes are served to ImageIO through ImgInput, an in-memory
 * ImageInputStream. An unrecognised format is logged once, and the error flag keeps it quiet until
 * a later successful decode resets the flag.
 */
package sk.obvodor.rlcs.agents.image;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStreamImpl;

import sk.obvodor.rlcs.agentspace.Agent;

public class ImageLoaderAgent extends Agent {

	public static class Cfg extends Agent.Cfg {

		@Required
		public String blockRawData;
		
		@Required
		public String blockImage;

		public Cfg() {
			triggers = "$blockRawData";
		}
	}

	/**
	 * Reads from the byte array at streamPos, which ImageInputStreamImpl keeps and uses for
	 * seeking.
	 */
	private static class ImgInput extends ImageInputStreamImpl {

		private byte[] data;
		
		private ImgInput(byte[] data) {
			this.data = data;
		}
		
		/**
		 * At the end of the data, both reads return -1, as an ImageInputStream must.
		 */
		@Override
		public int read() throws IOException {
			if (streamPos >= data.length)
				return -1;

			byte b = data[(int)streamPos++];
			// Makes the byte unsigned, for example -1 becomes 255.
			return b < 0 ? b + 256 : b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (streamPos >= data.length)
				return -1;
			
			// Clamps the request to the bytes left; with 10 bytes, streamPos 8 and len 4, two
			// bytes are copied and 2 is returned.
			if (streamPos + len > data.length)
				len = (int)(data.length - streamPos);
			
			System.arraycopy(data, (int)streamPos, b, off, len);
			streamPos += len;
			return len;
		}
	}

	private Cfg cfg;
	
	/**
	 * True after a failed decode, to log the format error only once in a row.
	 */
	private boolean error;

	public ImageLoaderAgent(Cfg cfg) {
		super(cfg);
		this.cfg = cfg;
	}

	@Override
	protected void senseSelectAct() {
		byte[] rawData = space.read(cfg.blockRawData);

		BufferedImage image;
		try {
			image = ImageIO.read(new ImgInput(rawData));
		}
		catch (IOException e) {
			// A read error is rethrown unchecked, since senseSelectAct declares no checked
			// exceptions.
			throw new IllegalStateException(e);
		}
		
		if (image == null) {
			if (! error)
				log(0, "The image file is in unknown format.");
			error = true;
			return;
		}
		
		error = false;
		
		space.write(cfg.blockImage, image);
	}
}
