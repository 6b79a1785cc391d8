/*
 * Turns the simulator positions block into detection data. It copies the positions, notes the
 * time, waits delayMs, and then writes the copy with that earlier time to the detection data block
 * inherited from SimDetectionAgent.Cfg.
 */
package sk.obvodor.rlcs.agents.sim;

import java.util.ArrayList;
import java.util.Collection;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.data.DetectionData;
import sk.obvodor.rlcs.data.Position;

/**
 * Agent for "detecting" position of turtles in simulator, this one uses
 * internal access to turtle positions.
 */
public class SimDetectionAgent2 extends Agent
{
    /**
     * Configuration object.
     */
    private Cfg cfg;
    
    public static class Cfg extends SimDetectionAgent.Cfg
    {
        public Cfg()
        {
    	    timerPeriodMs = 2000;
        }
        
        @NoDefault
        public Integer delayMs = 1000;
        
        @Required @NoDefault
        public String blockPositions = "simPositions";
    }

    /**
     * Constructor.
     * @param cfg Configuration object.
     */
    public SimDetectionAgent2(Cfg cfg)
    {
        super(cfg);
        this.cfg = cfg;
    }

    @Override
    protected void senseSelectAct()
    {
        Collection<Position> positions = space.read(cfg.blockPositions);
        if (positions == null)
            return;
        
        ArrayList<Position> positionsCopy;
        // The copy is made while holding the collection's lock, so the later write does not share
        // the live collection.
        synchronized (positions)
        {
            positionsCopy = new ArrayList<Position>(positions);
        }
        
        long timestamp = System.currentTimeMillis();

        // With the default 1000 ms, the data is written a second after the time it carries.
        if (cfg.delayMs != null)
            sleep(cfg.delayMs);
        
        space.write(cfg.blockDetectionData, new DetectionData(
            timestamp,
            positionsCopy,
            null));
    }
}
