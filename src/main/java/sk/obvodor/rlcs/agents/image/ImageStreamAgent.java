/*
 * Streams the image from one space block to a single client socket as a sequence of framed,
 * encoded images. The constructor puts the channel into non-blocking mode and registers it with a
 * private selector for write readiness. Each run waits until the socket can take data, encodes the
 * current image into a reused buffer while holding the image's lock, and sends prefix, image and
 * suffix with gathering writes until all of them are sent. An I/O error closes the connection and
 * ends the agent.
 */
package sk.obvodor.rlcs.agents.image;

import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import javax.imageio.ImageIO;

import sk.obvodor.rlcs.agentspace.Agent;

public class ImageStreamAgent extends Agent {

	@Hidden
	public static class Cfg extends Agent.Cfg {
		
		public SocketChannel channel;
		
		public String imagePrefix;
		
		public String imageSuffix;
		
		public String imageFormat;

		public String blockImage;
		
		public Cfg() {
			triggers = "$blockImage";
		}
	}
	
	/**
	 * Exposes the internal array of ByteArrayOutputStream without copying; the view stays valid
	 * only until the next reset or write.
	 */
	private static class Buffer extends ByteArrayOutputStream {
		
		public ByteBuffer asByteBuffer() {
			return ByteBuffer.wrap(buf, 0, count);
		}
	}

	private Cfg cfg;
	
	private Buffer imageBuffer = new Buffer();
	
	private Selector selector;
	private SelectionKey writable;

	public ImageStreamAgent(Cfg cfg) {
		super(cfg);
		this.cfg = cfg;
		
		try {
			selector = Selector.open();
			cfg.channel.configureBlocking(false);
			// Only write readiness is watched, so select returns when the socket can accept more
			// bytes.
			writable = cfg.channel.register(selector, SelectionKey.OP_WRITE, null);
		}
		catch (IOException e) {
			log(0, e, "I/O error, exiting agent.");
			exit();
		}
		
		trigger();
	}

	@Override
	protected void senseSelectAct() {
		try {
			do {
				// Blocks until the socket is writable; an interruption ends the run without
				// sending.
				selector.select();

				if (thread.interrupted())
					return;
			} while (! selector.selectedKeys().contains(writable));
			// The selector never clears its selected-key set, so the key is removed by hand for
			// the next select to report it again.
			selector.selectedKeys().remove(writable);

			RenderedImage image = space.read(cfg.blockImage);
			
			if (image == null) {
				log(1, "no image in block '" + cfg.blockImage + "'");
				return;
			}
			
			imageBuffer.reset();
			
			synchronized (image) {
				if (! ImageIO.write(image, cfg.imageFormat, imageBuffer))
					throw new RuntimeException("image writer for JPEG not found!");
			}
			
			// Holds at most prefix, image and suffix, and i counts the entries used; a prefix with
			// an empty suffix gives i = 2.
			ByteBuffer[] seq = new ByteBuffer[3];
			int i = 0;
			
			if (cfg.imagePrefix != null && cfg.imagePrefix.length() > 0) {
				// For a 12345-byte image the default prefix becomes "Content-Length: 12345".
				String header = String.format(cfg.imagePrefix, imageBuffer.size());
				seq[i++] = ByteBuffer.wrap(header.getBytes());
			}
			
			seq[i++] = imageBuffer.asByteBuffer();
			
			if (cfg.imageSuffix != null && cfg.imageSuffix.length() > 0)
				seq[i++] = ByteBuffer.wrap(cfg.imageSuffix.getBytes());
			
			// A gathering write drains the buffers in order, so the last used buffer has bytes
			// left exactly when part of the frame is unsent.
			cfg.channel.write(seq, 0, i);
			// A slow client takes part of the frame at a time; the rest follows as the socket
			// can take it, so no frame is cut short.
			while (seq[i - 1].hasRemaining() && ! thread.interrupted()) {
				selector.select();
				selector.selectedKeys().remove(writable);
				cfg.channel.write(seq, 0, i);
			}
		}
		catch (ClosedByInterruptException e) {
			
		}
		catch (IOException e) {
			// Disconnects by the client are logged with a short message, and other errors with the
			// exception.
			if (e.getMessage() != null && (e.getMessage().indexOf("forcibly closed") >= 0 || e.getMessage().indexOf("established connection was aborted") >= 0))
				log(0, "connection closed");
			else
				log(0, e, "I/O error, closing connection.");
			
			try { cfg.channel.close(); } catch (IOException ee) { }
			
			exit();
		}
	}
	
	@Override
	protected void cleanup() {
		try { cfg.channel.close(); } catch (IOException e) { }
		try { selector.close(); } catch (IOException e) { }
	}
}
