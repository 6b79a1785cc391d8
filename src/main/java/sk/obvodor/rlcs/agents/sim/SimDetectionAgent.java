/*
 * Polls the simd server for object positions. Each tick opens a new socket, sends the "posi"
 * request, reads the reply to end of stream, and writes the parsed positions with the request time
 * to the detection data block. Replies are lines of three semicolon-separated numbers, and lines
 * that do not fit are skipped.
 */
package sk.obvodor.rlcs.agents.sim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.data.DetectionData;
import sk.obvodor.rlcs.data.Position;

/**
 * Agent for detecting objects using simd.
 */
public class SimDetectionAgent extends Agent
{
    /**
     * Configuration object.
     */
    private Cfg cfg;

    /**
     * Configuration class.
     */
    public static class Cfg extends Agent.Cfg
    {
        public Cfg()
        {
    	    timerPeriodMs = 1000;
        }
        
        /** where to get the sim data from */
        public String simdHost;
        
        /** port for sim data. */
        @Limited(min=1, max=65535)
        public int simdPort = 35753;

        @Required @NoDefault
        public String blockDetectionData = "detectionData";
    };

    /**
     * Constructor.
     * @param cfg Configuration object.
     */
    public SimDetectionAgent(Cfg cfg)
    {
        super(cfg);
        this.cfg = cfg;
    }
    
    @Override
    protected void senseSelectAct()
    {
        Socket sock;
        try
        {
            // A failed connect ends the tick without logging, and the next tick tries again.
            sock = new Socket(cfg.simdHost, cfg.simdPort);
        }
        catch (IOException e)
        {
            // probably nobody is listening
            return;
        }
        
        try
        {
            OutputStream out = sock.getOutputStream();
            out.write("posi".getBytes());
            out.flush();
            // Half-closing the output marks the end of the request while the reply can still be
            // read.
            sock.shutdownOutput();
            // The time stamp is taken once the request is sent, before the reply is read.
            long timestamp = System.currentTimeMillis();
            InputStream input = sock.getInputStream();
            StringBuilder sb = new StringBuilder(256);
            for(int d; (d = input.read()) != -1;)
                sb.append((char)d);

            Collection<Position> positions = new ArrayList<Position>();
            for (String s : sb.toString().split("\n"))
            {
                String[] n = s.split(";");
                
                // For example "1.5;2;0.3" gives the position (1.5, 2, 0.3). "1.5;2" and blank
                // lines are skipped, as are lines whose numbers fail to parse.
                if (n.length != 3)
                    continue;

                double x, y, a; 
                try
                {
                    x = Double.parseDouble(n[0]);
                    y = Double.parseDouble(n[1]);
                    a = Double.parseDouble(n[2]);
                }
                catch (Exception e)
                {
                    // parse error
                    continue;
                }
                
                positions.add(new Position(x, y, a));
            }
        
            space.write(cfg.blockDetectionData, new DetectionData(
                timestamp,
                positions,
                null));
        }
        catch (IOException e)
        {
            if (e.getMessage().equals("Connection reset"))
                log(0, "connection reset");
            else
                log(0, e);
        }
        finally
        {
            // Runs on both success and failure, so the socket is always closed.
            try { sock.close(); } catch (IOException e) {}
        }
    }
}
