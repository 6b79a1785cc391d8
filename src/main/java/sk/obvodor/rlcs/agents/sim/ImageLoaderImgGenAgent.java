/*
 * Pulls images from a remote generator over a line-based text protocol on one persistent socket
 * and writes each new image to the image block. On connect it sends BOUNDS to get the width and
 * height. Each tick it sends TIME and stops if the time stamp equals the last stored one;
 * otherwise it sends RESET, LENGTH and DATA and reads that many bytes into a reused buffer. The
 * bytes are decoded either as raw 3-byte RGB pixels or through ImageIO. Any exception closes and
 * nulls the socket, so the next tick reconnects and asks BOUNDS again.
 */
package sk.obvodor.rlcs.agents.sim;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;

import javax.imageio.ImageIO;

import sk.obvodor.rlcs.agentspace.Agent;

/** Agent for reading image from imgGen socket (remote image generator). */
public class ImageLoaderImgGenAgent extends Agent
{
    /**
     * Configuration object.
     */
    private Cfg cfg;
    
    public static class Cfg extends Agent.Cfg
    {
        public Cfg()
        {
    	    timerPeriodMs = 1000;
        }

        public String imgGenHost;

        @Limited(min=1, max=65535)
        public int imgGenPort = 35754;

        /**
         * When true, DATA is read as width*height*3 bytes of raw RGB; when false, as an encoded
         * image that ImageIO can read.
         */
        public Boolean rawImage = false;

        @Required @NoDefault
        public String blockImage = "calibratedImage";
    }

    /**
     * Constructor.
     * @param cfg Configuration object.
     */
    public ImageLoaderImgGenAgent(Cfg cfg)
    {
        super(cfg);
        this.cfg = cfg;
    }
	
    private Socket sock;
    private InputStream input;
    private BufferedReader reader;
    private PrintWriter writer;
    /**
     * Keeps repeated connection failures from being logged more than once.
     */
    private boolean connectionFailure = false;
    private long lastTimeStamp = 0;
    /**
     * Grows as needed and is kept between images; only its first length bytes belong to the
     * current image.
     */
    private byte[] buffer;
    private int width, height;
	
    @Override
    protected void senseSelectAct()
    {
        try
        {
            if (sock == null)
            {
                try
                {
                    sock = new Socket(cfg.imgGenHost, cfg.imgGenPort);
                    input = sock.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                    writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(sock.getOutputStream())), true);
                    log(0, "connected to ImgGen");
                }
                catch (Exception e)
                {
                    if (!connectionFailure)
                    {
                        log(0, "failed to connect to ImgGen");
                        log(1, e);
                        connectionFailure = true;
                    }
                    // Waits 3000 ms before the next connection attempt.
                    sleep(3000);
                    return;
                }
                
                // on connect, read image bounds
                writer.println("BOUNDS");
                // The reply must be "width:height"; for example "640:480" gives width 640 and
                // height 480. Any other shape throws and drops the connection.
                String[] bounds = readLine(reader).split(":");
                if (bounds.length != 2)
                    throw new Exception("Bad reply to BOUNDS request!");
                width = Integer.parseInt(bounds[0]);
                height = Integer.parseInt(bounds[1]);
            }
		
            // requesting TIME
            writer.println("TIME");
            long timeStamp = Long.parseLong(readLine(reader));
            if (timeStamp == lastTimeStamp)
                return;
		
            // requesting RESET on image generator
            writer.println("RESET");
            if (!readLine(reader).equals("ok"))
                throw new IOException("unexpected reply to RESET");
		
            // requesting image LENGTH
            writer.println("LENGTH");
            int length = Integer.parseInt(readLine(reader));
            if (length < 0)
                throw new IOException("unexpected reply to LENGTH");
            // The product is computed as long, so a large width and height cannot overflow int
            // before the comparison.
            if (cfg.rawImage && length != (long)width*height*3)
                throw new Exception("Wrong image data length!");
            
            // requesting image DATA
            writer.println("DATA");
            readData(length);

            // loading image from input buffer
            BufferedImage image;
            if (cfg.rawImage)
            {
                // raw image
                if (length != width*height*3)
                    throw new Exception("Wrong image data length!");
                
                // reusing old image if possible
                image = space.read(cfg.blockImage);
                if (image == null ||
                        image.getType() != BufferedImage.TYPE_INT_RGB ||
                        image.getWidth() != width ||
                        image.getHeight() != height)
                    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                
                synchronized (image)
                {
                    WritableRaster raster = image.getRaster();
                    SampleModel sampleModel = raster.getSampleModel();
                    DataBuffer buf = raster.getDataBuffer();
                    int x, y;
                    int pos = 0;
                    // One-element array holding the packed pixel, in the form setDataElements
                    // takes.
                    int[] p = new int[1];
                
                    // Bytes are consumed with x in the outer loop, so consecutive pixel triples
                    // fill a column before moving on to the next x.
                    for (x = 0; x < width; x++)
                        for (y = 0; y < height; y++)
                        {
                            // Masking with 255 turns each signed byte into 0..255 before shifting.
                            // Bytes 0x12, 0x34, 0x56 give pixel 0x123456, with the first byte as
                            // red.
                            p[0]  = (buffer[pos++] & 255)<<16;
                            p[0] |= (buffer[pos++] & 255)<<8;
                            p[0] |=  buffer[pos++] & 255;
                            sampleModel.setDataElements(x, y, p, buf);
                        }
                }
            }
            else
            {
                // loading image from encoded image data
                image = ImageIO.read(new ByteArrayInputStream(buffer, 0, length));
                if (image == null)
                    throw new Exception("image is in unknown format!");
            }
            // Set only after the image has been built, so a failed attempt fetches the same time
            // stamp again.
            lastTimeStamp = timeStamp;
		
            space.write(cfg.blockImage, image);
            log(5, "image written to block '" + cfg.blockImage + "'");
            sleep(100);
        }
        catch (Exception e)
        {
            // End of stream or a "connection abort" message is logged as a plain close; anything
            // else is logged with its exception.
            if ((e instanceof EOFException) || e.getMessage() != null && e.getMessage().indexOf("connection abort") >= 0)
                log(0, "connection closed");
            else
                log(0, e, "Error, closing socket.");
            try { sock.close(); } catch (IOException _e) {};
            sock = null;
            sleep(3000);
        }
    }
	

    private void readData(int length) throws IOException
    {
        int offset = 0;
        while (offset < length)
        {
            if (buffer == null || offset == buffer.length)
            {
                // Starts at 8192 bytes and doubles, capped at length. For length 20000 the buffer
                // goes 8192, 16384, then 20000.
                long grown = (buffer == null) ? 8192L : Math.max(8192L, 2L * buffer.length);
                int newLength = (int)Math.min(length, grown);
                buffer = (buffer == null) ? new byte[newLength] : Arrays.copyOf(buffer, newLength);
            }
            // Never asks for more than the buffer or the remaining length holds, so bytes past the
            // image stay in the stream.
            int n = input.read(buffer, offset, Math.min(buffer.length, length) - offset);
            // A negative count means the stream ended before length bytes arrived, which the catch
            // in senseSelectAct treats as a closed connection.
            if (n < 0)
                throw new EOFException("EOF");
            offset += n;
        }
    }

    private String readLine(BufferedReader reader) throws IOException
    {
        String line = reader.readLine();
        // A null from readLine means the peer closed the stream. Turning it into EOFException lets
        // the catch in senseSelectAct close and reset the socket.
        if (line == null)
            throw new EOFException("EOF");
        return line;
    }
}
