/*
 * Forwards the movement found in the movement block to the robot read from the comm block, and
 * stops the robot when the movement block is empty or the collision block reports a collision.
 * Each tick compares the movement with the last one sent and sends it only if it changed or
 * commandRepeatPeriodMs has passed. A stop is sent once, and after it lastSentMovement stays null
 * until a new movement arrives. Calls on the Robot are made while holding its lock, which
 * OdometryAgent also takes on the Robot it reads.
 */
package sk.obvodor.rlcs.agents.robot;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.data.Collision;
import sk.obvodor.rlcs.data.Movement;
import sk.obvodor.robot.Robot;

/** Agent for sending move commands to the robot. */
public class MovementAgent extends Agent
{
    /**
     * Configuration object.
     */
    protected final Cfg cfg;

    /**
     * Configuration class.
     */
    public static class Cfg extends Agent.Cfg
    {
        public Cfg()
        {
            timerPeriodMs = 10;
        }

        @Required @NoDefault
        public String blockMovement = "movement/robot?";
        @Required @NoDefault
        public String blockCollision = "collision/robot?";
        @Required @NoDefault
        public String blockComm = "comm/robot?";
        
        /**
         * Safety distance passed to Collision.check for the current movement.
         */
        public Double collisionDistanceMm = 10.0;
        
        /** How often (in ms) to repeat move command. */
        public Long commandRepeatPeriodMs = 10000L;
    }
    
    /**
     * Constructor.
     * @param cfg Configuration object.
     */
    public MovementAgent(Cfg cfg)
    {
        super(cfg);
        this.cfg = cfg;
    }

    /** Last move command sent to robot. */
    private Movement lastSentMovement;
    
    /** Timestamp of last command send to robot. */
    private long lastSentTimestamp;
    
    @Override
    protected void senseSelectAct()
    {
        Robot robot = space.read(cfg.blockComm);
        if (robot == null)
        {
            log(5, "no robot connection");
            return;
        }
        
        Movement movement = space.read(cfg.blockMovement);
        
        // collision check
        boolean collision = false;
        if (movement != null)
        {
            Collision collisionObj = (Collision)space.read(cfg.blockCollision, Collision.ALL);
            // A negative collision distance from the check counts as a collision, which turns this
            // tick into a stop instead of a send.
            collision = collisionObj.check(movement, cfg.collisionDistanceMm).getCollisionDistance() < 0;
        }

        // we should send move command to robot:
        if ((movement != null) && !collision)
        {
            // On the first send lastSentMovement is null, so equals fails and the command goes
            // out. An unchanged movement is resent once commandRepeatPeriodMs (10000 ms by
            // default) has passed since the last send.
            if (!movement.equals(lastSentMovement) ||
                (System.currentTimeMillis() - lastSentTimestamp >= cfg.commandRepeatPeriodMs))
            {
                short leftSpeed = (short)movement.getLeftSpeed();
                short rightSpeed = (short)movement.getRightSpeed();
                
                synchronized (robot)
                {
                    if (!robot.connected())
                    {
                        log(1, "robot disconnected");
                        // Returning here leaves lastSentMovement and the timestamp unchanged, so
                        // the same command is tried again on the next tick.
                        return;
                    }
                    switch (movement.getDirection())
                    {
                        case FD: robot.fdspeed(leftSpeed, rightSpeed); break;
                        case BK: robot.bkspeed(leftSpeed, rightSpeed); break;
                        case LT: robot.ltspeed(leftSpeed, rightSpeed); break;
                        case RT: robot.rtspeed(leftSpeed, rightSpeed); break;
                    }
                }

                log(2, "movement " + movement);
                lastSentMovement = movement;
                lastSentTimestamp = System.currentTimeMillis();
            }
        }
        // we should stop robot:
        else if (lastSentMovement != null)
        {
            if (collision)
                log(2, "collision, stopping robot");
            else
                log(2, "stopping robot");
            
            synchronized (robot)
            {
                if (robot.connected())
                    robot.fdspeed((short)0, (short)0);
            }
            // Clearing this lets the stop branch run only once per stop. It also forces the next
            // movement to be sent even if it equals the previous one.
            lastSentMovement = null;
        }
    }
}
