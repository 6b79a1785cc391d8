/*
 * Paints the scene of a local Animator into the image block and publishes the Animator's turtle
 * positions to the positions block. The Animator is created in startup with the simd address and
 * the fitted image size, and destroyed in cleanup. Its change callback sets changeOnDesk, and
 * until that happens every trigger returns at once. Trigger bit 1 repaints the image, and bit 2,
 * fired every timer2PeriodMs, copies the positions.
 */
package sk.obvodor.rlcs.agents.sim;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.constants.VlabConstants;
import sk.obvodor.rlcs.data.Position;
import sk.obvodor.simulator.Animator;

/**
 * Agent for generating image synthetically using local {@link Animator}.
 */
public class ImageLoaderSimAgent extends Agent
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

        /** where to get the image from.*/
        public String simdHost;

        /** on which port we should connect.*/
        @Limited(min=1, max=65535)
        public int simdPort = 35753;
        
        /** Width of requested image.*/
        public Integer imageWidth = 640;

        /** Height of requested image.*/
        public Integer imageHeight = 480;
        
        /** Block where image should be inserted. */
        @Required @NoDefault
        public String blockImage = "calibratedImage";

        /** Block where should be inserted detected positions. */
        @Required @NoDefault
        public String blockPositions = "simPositions";
        
        /** Position fetch period. */
        public Integer timer2PeriodMs = 10;
    }

    /**
     * Constructor.
     * @param cfg Configuration object.
     */
    public ImageLoaderSimAgent(Cfg cfg)
    {
        super(cfg);
        this.cfg = cfg;
        
        // A null or non-positive period registers no trigger 2, so positions are never published.
        if (cfg.timer2PeriodMs != null && cfg.timer2PeriodMs > 0)
    	    setPeriodicTrigger(cfg.timer2PeriodMs, 2);
        
        // Shrinks one side so width/height matches VlabConstants.ASPECT_RATIO. Against a ratio of
        // 1.25, a 640×480 request keeps height 480 and gets width 600, while a 640×640 request
        // keeps width 640 and gets height 512.
        double widthByHeight = (double)cfg.imageWidth / cfg.imageHeight;
        
        if (widthByHeight > VlabConstants.ASPECT_RATIO)
        {
            height = cfg.imageHeight;
            width = (int)(height * VlabConstants.ASPECT_RATIO);
        }
        else if (widthByHeight < VlabConstants.ASPECT_RATIO)
        {
            width = cfg.imageWidth;
            height = (int)(width / VlabConstants.ASPECT_RATIO);
        }
        else
        {
            width = cfg.imageWidth;
            height = cfg.imageHeight;
        }
    }

    private Animator animator;
    
    /**
     * Routes Animator messages into this agent's log: plain messages at level 1 and exceptions at
     * level 0.
     */
    private class AnimatorLogger extends Animator.Logger
    {
        public void log(Object message)
        {
            ImageLoaderSimAgent.this.log(1, message);
        }
        public void log(Exception e)
        {
            ImageLoaderSimAgent.this.log(0, e);
        }
        public void log(Exception e, Object message)
        {
            ImageLoaderSimAgent.this.log(0, message);
        }
    }

    /**
     * Volatile so that the write made by the Animator callback is visible to senseSelectAct.
     */
    private volatile boolean changeOnDesk = false;
    
    private int width, height;
    
    @Override
    protected void startup()
    {
        // A null simdHost falls back to localhost, and the address is passed as "host:port".
        animator = new Animator(
            (cfg.simdHost == null ? "localhost" : cfg.simdHost) + ":" + cfg.simdPort,
            new Runnable() {
                public void run() { changeOnDesk = true; }
            },
            width, height, null, new AnimatorLogger());
        animator.start();
    }
    
    @Override
    protected void cleanup()
    {
        animator.destroy();
    }
    
    @Override
    protected void senseSelectAct(int trigger)
    {
        if (!changeOnDesk)
            return;
        
        if ((trigger & 1) != 0)
        {
            BufferedImage image = space.read(cfg.blockImage);
            // The image already in the block is reused when its type and size fit. Painting holds
            // the image's lock, as ImageLoaderImgGenAgent does while filling it.
            if (image == null ||
                    image.getType() != BufferedImage.TYPE_INT_RGB ||
                    image.getWidth() != width ||
                    image.getHeight() != height)
                image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            
            synchronized (image)
            {
                Graphics2D g = image.createGraphics();
                animator.paint(g, Animator.PAINT_ANTIALIAS);
                g.dispose();
            }
            
            space.write(cfg.blockImage, image);
        }
        
        if ((trigger & 2) != 0)
        {
            double[][] positions = animator.getTurtlePositions();
            Collection<Position> positionValues = new ArrayList<Position>(positions.length);
            // Each row is read as x, y and heading, in that order.
            for (double[] pos : positions)
                positionValues.add(new Position(pos[0], pos[1], pos[2]));
            // Wrapped read-only so holders of the block value cannot change the list;
            // SimDetectionAgent2 copies it while holding its lock.
            space.write(cfg.blockPositions, Collections.unmodifiableCollection(positionValues));
        }
    }
}
