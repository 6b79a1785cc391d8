/*
 * Shows a live stream of images read from a TCP server, with the latest connection status drawn in
 * red in the bottom-right corner. init reads the applet parameters, start launches a
 * ConnectionThread and stop asks it to quit. The thread reads framed images and decodes them with
 * ImageIO. It hands each image and each status text to the painting side through two
 * AtomicReference fields, then calls repaint. paint draws the latest values into an offscreen
 * buffer and copies it to the screen.
 */
package sk.obvodor.rlcs.web.display;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStreamImpl;

public class Display extends Applet {

	private static final int DEFAULT_REMOTE_PORT = 35755;

	private String remoteHost;
	private int remotePort;

	private boolean scaleImage = false;
	private boolean centerImage = false;

	private AtomicReference<BufferedImage> lastImage = new AtomicReference<BufferedImage>();
	private AtomicReference<String> lastMessage = new AtomicReference<String>();

	private Color bgColor;

	private Image bufferImage = null;
	private Graphics bufferGraphics = null;

	private ConnectionThread connectionThread;


	@Override
	public void init() {
		try {
			String s = getParameter("bgcolor");
			// Color.decode needs the leading '#'. A missing parameter throws NullPointerException
			// here, and an unparsable value throws too; both fall back to white.
			if (!s.startsWith("#")) s = "#" + s;
			bgColor = Color.decode(s);
		} catch (Exception e) {
			bgColor = Color.WHITE;
		}

		// Boolean.valueOf is true only for "true" in any case, so a missing parameter means false.
		scaleImage = Boolean.valueOf(getParameter("scaleImage"));
		centerImage = Boolean.valueOf(getParameter("centerImage"));

		remoteHost = getParameter("host");
		// Without a host parameter the applet connects back to the host its page came from.
		if (remoteHost==null || remoteHost.length()==0) remoteHost = getDocumentBase().getHost();

		try { remotePort = Integer.parseInt(getParameter("port")); } catch (Exception e) { remotePort = DEFAULT_REMOTE_PORT; }
	}

	@Override
	public void start() {
		connectionThread = new ConnectionThread();
		connectionThread.start();
	}

	@Override
	public void stop() {
		connectionThread.quit();
	}


	/**
	 * Read-only image stream over the slice data[off, off+len); streamPos counts from the slice
	 * start, and reads at or past len return -1.
	 */
	private static class ImgInput extends ImageInputStreamImpl {

		private byte[] data;
		private int off, len;

		private ImgInput(byte[] data, int off, int len) {
			this.data = data;
			this.off = off;
			this.len = len;
		}

		@Override
		public int read() throws IOException {
			if (streamPos >= len) return -1;
			int c = data[off + ((int)streamPos++)];
			// Maps the signed byte to 0..255, e.g. -1 becomes 255.
			return (c<0) ? (c+256) : c;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (streamPos >= this.len) return -1;
			// Clamps the request to what is left: with len 10, streamPos 8 and a request of 5,
			// only 2 bytes are copied.
			if (streamPos+len > this.len) len = (int)(this.len - streamPos);
			System.arraycopy(data, this.off + (int)streamPos, b, off, len);
			streamPos += len;
			return len;
		}

	}

	private class ConnectionThread extends Thread {

		private SocketChannel channel = null;

		/**
		 * Volatile because quit is called from the applet's thread while run polls the flag on
		 * this one.
		 */
		private volatile boolean quitFlag = false;


		private ConnectionThread() {
			super("RLCS/Display/ConnectionThread");
		}

		public void quit() {
			quitFlag = true;
			// The interrupt wakes a sleep or aborts blocking channel I/O with
			// ClosedByInterruptException, so the loop comes back to the quitFlag check.
			interrupt();
		}

		@Override
		public void run() {
			DataInput in = null;
			byte[] buf = null;
			int contentLength;
			boolean isOpenExceptionSeen = false;

			for (;;) {
				try {
					// jestli sa ma skoncit...
					if (quitFlag) {
						// zavriet datovy stream
						try { if (channel!=null) channel.close(); } catch (Exception e) {}
						// vratit sa z metody run() - && ukoncit vlakno
						return;
					}

					// otvorit nove pripojenie
					if (channel == null) {
						// open(address) closes the channel itself when the connect fails, so channel
						// stays null and the next round connects again
						channel = SocketChannel.open(new InetSocketAddress(remoteHost, remotePort));
						in = new DataInputStream(new BufferedInputStream(channel.socket().getInputStream()));

						updateMessage("connected");
						// Cleared so that the first failure of a later connect attempt is printed
						// again.
						isOpenExceptionSeen = false;
					}

					// Header lines are skipped until a Content-Length line is directly followed by
					// an empty line. A later Content-Length line replaces an earlier one.
					contentLength = 0;

					do {
						// citat zhlavie
						String header = in.readLine();
						if (header==null) throw new EOFException();

						// zhlavie obsahuje hlavicku Content-Length?
						if (header.startsWith("Content-Length: ")) {
							// 16 is the length of "Content-Length: ". A non-numeric value goes to
							// the generic handler, which leaves the channel open.
							contentLength = Integer.parseInt(header.substring(16));
							// citat jeden prazdny riadok
							header = in.readLine();
							if (header == null) throw new EOFException();
							// bol to prazdny riadok?
							if (header.equals("")) break;
						}
					} while ( true );

					if (contentLength < 0) throw new IOException("Invalid Content-Length: " + contentLength);
					// buf is reused across frames and may be longer than this frame, so ImgInput
					// is limited to contentLength.
					buf = readContent(in, buf, contentLength);

					BufferedImage img = ImageIO.read(new ImgInput(buf, 0, contentLength));
					if (img == null) throw new Exception("Failed to load the image, compatible reader not found");

					lastImage.set(img);
					repaint();

					Thread.sleep(100);

				} catch (InterruptedException e) {
				} catch (ClosedByInterruptException e) {
					// (prerusenie I/O operacie)
				} catch (EOFException e) {
					// The server closed the stream; with channel null, the next round reconnects.
					updateMessage("disconnected");
					try { channel.close(); } catch (IOException e2) {}
					channel = null;
				} catch (IOException e) {
					// A null channel means the open itself failed, so only the first of
					// consecutive connect failures prints a stack trace.
					if (channel==null) {
						if (!isOpenExceptionSeen) {
							e.printStackTrace(System.err);
							isOpenExceptionSeen = true;
						}
					} else
						e.printStackTrace(System.err);
					updateMessage("Socket I/O error: " + e.getMessage());
					try { if (channel != null) channel.close(); } catch (IOException e2) {}
					channel = null;
					// Waits one second before the loop tries to connect again.
					try { Thread.sleep(1000); } catch (InterruptedException e2) {}
				} catch (Exception e) {
					e.printStackTrace(System.err);
					updateMessage("Error: " + e);
					try { Thread.sleep(1000); } catch (InterruptedException e2) {}
				}
			}
		}

	}

	private void updateMessage(String msg) {
		lastMessage.set(msg);
		repaint();
	}

	private static byte[] readContent(DataInput in, byte[] buf, int length) throws IOException {
		// The buffer starts at most 64 KiB and doubles without exceeding length. For length 200000
		// it goes 65536, 131072, then 200000.
		if (buf == null) buf = new byte[Math.min(length, 65536)];
		int pos = 0;
		while (pos < length) {
			if (pos == buf.length) {
				byte[] nb = new byte[(int)Math.min(length, Math.max(buf.length * 2L, 65536L))];
				System.arraycopy(buf, 0, nb, 0, pos);
				buf = nb;
			}
			// Fills up to the end of the current buffer or to length, whichever is nearer.
			int n = Math.min(buf.length, length) - pos;
			in.readFully(buf, pos, n);
			pos += n;
		}
		return buf;
	}

	@Override
	public void paint(Graphics g) {
		// The buffer is recreated only when it is smaller than the component; after a shrink the
		// larger buffer is kept.
		if (bufferImage==null || bufferImage.getWidth(null) < getWidth() || bufferImage.getHeight(null) < getHeight()) {
			bufferImage = createImage(getWidth(), getHeight());
			bufferGraphics = bufferImage.getGraphics();
		}

		Graphics2D g2 = (Graphics2D)bufferGraphics;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, scaleImage ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, scaleImage ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

		BufferedImage img = lastImage.get();
		String msg = lastMessage.get();

		double W = getWidth(), H = getHeight();

		g2.setPaint(bgColor);
		g2.fill(new Rectangle2D.Double(0, 0, W, H));

		if (img!=null) {

			double w = img.getWidth(), h = img.getHeight();

			AffineTransform at = new AffineTransform();

			// Fits the whole image while keeping its aspect ratio: 800x600 in 400x400 gives
			// min(0.5, 0.667) = 0.5.
			double scale = scaleImage ? Math.min(W / w, H / h) : 1;

			// the offset is in screen pixels, so it goes before the scaling
			if (centerImage) at.translate((W-w*scale)/2, (H-h*scale)/2);
			if (scaleImage) at.scale(scale, scale);

			g2.drawImage(img, at, null);
		}

		if (msg!=null && msg.length()>0) {
			TextLayout tl = new TextLayout(msg, g2.getFont().deriveFont(Font.BOLD), g2.getFontRenderContext());
			Rectangle2D mb = tl.getBounds();

			// The bounds are relative to the baseline origin, so subtracting them puts the text's
			// right and bottom edges on the component's edges.
			double mx = W - mb.getX() - mb.getWidth();
			double my = H - mb.getY() - mb.getHeight();

			g2.setPaint(Color.red);
			tl.draw(g2, (float)mx, (float)my);

		}

		g.drawImage(bufferImage, 0, 0, this);
	}

	@Override
	public void update(Graphics g) {
		// Skips the default clear-before-paint, since paint already fills the whole area and
		// copies the buffer over it.
		paint(g);
	}

}
