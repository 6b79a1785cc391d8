/*
 * Runs a non-blocking TCP server that hands each accepted client to its own ImageStreamAgent. On
 * every timed run it opens and binds the server channel if needed, accepts at most one pending
 * connection, and launches a stream agent configured with this agent's framing, format and image
 * block. On an I/O error it closes the channel, drops it and sleeps three seconds, so the next run
 * opens and binds it again. cleanup closes the channel when the agent stops.
 */
package sk.obvodor.rlcs.agents.image;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import javax.imageio.ImageIO;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.agentspace.Scheduler;

public class ImageServerAgent extends Agent {

	public static class Cfg extends Agent.Cfg {
		
		public String listenAddress;
		
		@Limited(min = 1, max = 65535)
		public int listenPort = 35755;
		
		/**
		 * Written before each frame; ImageStreamAgent fills %d with the encoded image length in
		 * bytes.
		 */
		public String imagePrefix = "\r\n===boundary===\r\nContent-Type: image/jpeg\r\nContent-Length: %d\r\n\r\n";
		
		public String imageSuffix = "\r\n";
		
		public String imageFormat = "jpg";

		@Required
		@NoDefault
		public String blockImage = "processedImage";
		
		public Cfg() {
			timerPeriodMs = 100;	// 10 FPS
		}

		@Override
		public void validate() {
			super.validate();
			// Accepts only format names for which ImageIO has a reader.
			if (! ImageIO.getImageReadersByFormatName(imageFormat).hasNext())
				throw new IllegalArgumentException("Invalid image format!");
		}
	}

	private Cfg cfg;
	
	private ServerSocketChannel server;
	
	public ImageServerAgent(Cfg cfg) {
		super(cfg);
		this.cfg = cfg;
	}
	
	@Override
	protected void senseSelectAct() {
		SocketChannel channel;
		
		try {
			if (server == null) {
				server = ServerSocketChannel.open();
				server.configureBlocking(false);
			}
			
			if (server != null && ! server.socket().isBound()) {
				// A null listenAddress binds the port on the wildcard address.
				InetSocketAddress address = cfg.listenAddress == null ? new InetSocketAddress(cfg.listenPort) : new InetSocketAddress(cfg.listenAddress, cfg.listenPort);
				// SO_REUSEADDR only takes effect if it is set before bind.
				server.socket().setReuseAddress(true);
				server.socket().bind(address);
			}
			
			// In non-blocking mode accept returns null when no client is waiting.
			channel = server.accept();
			
			if (channel == null)
				return;
			
			ImageStreamAgent.Cfg c = new ImageStreamAgent.Cfg();
			c.channel = channel;
			c.imagePrefix = cfg.imagePrefix;
			c.imageSuffix = cfg.imageSuffix;
			c.imageFormat = cfg.imageFormat;
			c.blockImage = cfg.blockImage;
			
			Scheduler.getInstance().launch(c);
		}
		catch (IOException e) {
			log(0, e, "I/O error, closing server socket.");
			
			try { server.close(); } catch (IOException ee) { }
			server = null;

			sleep(3000);
		}
	}

	@Override
	protected void cleanup() {
		if (server != null) {
			try { server.close(); } catch (IOException ee) { }
			server = null;
		}
	}
}
