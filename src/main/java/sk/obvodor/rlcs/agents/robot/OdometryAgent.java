/*
 * Turns raw odometry from the robot into a position estimate in the frame of the detected
 * position, and publishes it through IdentifyAgent.updateRobotActualPosition. Whenever the
 * detected position block gets a newer validFrom, the detected position and the current odometry
 * reading are stored as a pair of anchors, and that tick publishes nothing. Later readings are
 * measured against the odometry anchor and mapped onto the detected one. An estimate that the
 * collision block says would run into an obstacle is dropped.
 */
package sk.obvodor.rlcs.agents.robot;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.agentspace.Space;
import sk.obvodor.rlcs.data.Collision;
import sk.obvodor.rlcs.data.Position;
import sk.obvodor.robot.Robot;

/** Agent for computing robot's position based on odometry. */
public class OdometryAgent extends Agent
{
    /**
     * Configuration object.
     */
    private final Cfg cfg;
    
    /**
     * Configuration class.
     */
    public static class Cfg extends Agent.Cfg
    {
        public Cfg()
        {
            timerPeriodMs = 10;
        }
    
        /**
         * When true, robot.globalpos is used as the odometry source instead of robot.pos.
         */
        public Boolean globalOdometry = false;
    
        @Required @NoDefault
        public String blockComm = "comm/robot?";
    
        // Position blocks
        @Required @NoDefault
        public String blockDetectedPos = "detectedPos/robot?";
        @Required @NoDefault
        public String blockActualPos = "actualPos/robot?";
        @Required @NoDefault
        public String blockPosHistory = "posHistory/robot?";
    
        @Required @NoDefault
        public String blockCollision = "collision/robot?";
    
        /**
         * Optional block; when set, each raw odometry string is also written there.
         */
        public String blockRawOdometry;
    }
    
    public OdometryAgent(Cfg cfg)
    {
        super(cfg);
        this.cfg = cfg;
    }

    /** Last reset timestamp */
    private long lastReset = Long.MIN_VALUE;
    
    /** Position to which odometry values are related (copied from Detected position block). */
    private Position startPosLocal;

    /** Starting odometry. */ 
    private Position startPosOdometry;

    @Override
    protected void senseSelectAct()
    {
        Space.Block detectedPosBlock = space.getBlock(cfg.blockDetectedPos);
        if (detectedPosBlock == null)
            return;

        Robot robot = space.read(cfg.blockComm);
        if (robot == null)
            return;

        String odometry;
        synchronized (robot)
        {
            if (!robot.connected())
            {
                log(1, "robot disconnected");
                return;
            }
            odometry = (cfg.globalOdometry ? robot.globalpos((short)0) : robot.pos((short)0));
        }
        Position odometryPosition = new Position(odometry);
        
        // writing raw odometry data, mostly for debug/testing
        if (cfg.blockRawOdometry != null)
            space.write(cfg.blockRawOdometry, odometry);

        // checking if we need to reset the origin
        if ((detectedPosBlock.getValidFrom() > lastReset) && (detectedPosBlock.getValue() != null))
        {
            startPosLocal = (Position)detectedPosBlock.getValue();
            startPosOdometry = odometryPosition;
            // Because lastReset starts at Long.MIN_VALUE, the first detected position that has a
            // value always anchors. After that, only a strictly newer validFrom re-anchors, and
            // returning skips estimation because the reading equals the anchor.
            lastReset = detectedPosBlock.getValidFrom();
            return;
        }

        // nothing anchored yet, or there was no movement
        if (startPosOdometry == null || odometryPosition.equals(startPosOdometry))
            return;
        
        // transform odometry reading to local coordinates
        double distance = startPosOdometry.distance(odometryPosition);
        // Direction of travel in the local frame: the odometry direction of motion, turned by the
        // difference between the local and odometry headings. Math.sin and Math.cos take it as
        // radians.
        double dirEstimate = startPosLocal.getHeading() +
            startPosOdometry.directionTo(odometryPosition) -
            startPosOdometry.getHeading();
        // X uses sin and Y uses cos, so heading 0 points along +Y. Anchors local (100, 200, 0) and
        // odometry (0, 0, 0), with a reading 10 away in direction 0, give (100, 210).
        double posX = startPosLocal.getPosX() + distance * Math.sin(dirEstimate);
        double posY = startPosLocal.getPosY() + distance * Math.cos(dirEstimate);
        double heading = startPosLocal.getHeading() +
            odometryPosition.getHeading() -
            startPosOdometry.getHeading();
        Position estimatePos = new Position(posX, posY, heading);
        
        // collision check
        // (it is a bit complicated here, as collision data contains actual position)
        Collision collision = space.read(cfg.blockCollision);
        if (collision != null)
        {
            Position actualPos = collision.getActualPos();
            if (actualPos == null)
                return;
            
            double displacement = actualPos.distance(estimatePos);
            // Moves of 0.01 or less skip the check and are accepted.
            if (displacement > 0.01) // new position!
            {
                double heading0 = actualPos.directionTo(estimatePos);
                // If the free distance along the direction from the current actual position to the
                // estimate is shorter than the move, the estimate is discarded and the actual
                // position stays as it was.
                if (collision.checkMove(heading0, 0.0).getCollisionDistance() < displacement)
                {
                    log(4, "collision");
                    return;
                }
            }
        }
        
        IdentifyAgent.updateRobotActualPosition(cfg.blockActualPos, cfg.blockPosHistory, estimatePos);
    }
}
