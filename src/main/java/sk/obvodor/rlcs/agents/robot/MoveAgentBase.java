package sk.obvodor.rlcs.agents.robot;

import java.awt.geom.Point2D;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.data.Movement;
import sk.obvodor.rlcs.data.Position;

/**
 * Super-classe for MoveAgents, which generate move (translate+rotate) commands
 * for {@link sk.obvodor.rlcs.data.Movement} block.
 */
public abstract class MoveAgentBase extends Agent
{
    /**
     * Configuration object.
     */
    protected final Cfg cfg;
    
    /**
     * Configuration class.
     */
    @Hidden
    public static class Cfg extends Agent.Cfg
    {
        public Cfg()
        {
            timerPeriodMs = 10;
        }
        
        /** destinationTolerance */
        public Double destinationTolerance = 1.0;

        /** directionTolerance */
        public Double directionTolerance = 0.1;
        
        /** actualPos block */
        @Required @NoDefault
        public String blockActualPos = "actualPos/robot?";
        
        /** destination block */
        @Required @NoDefault
        public String blockDestination = "destination/robot?";
        
        /** movement block */
        @Required @NoDefault
        public String blockMovement = "movement/robot?";
        
        /** priority */
        public Float priority = 0f;
    }

    /**
     * Constructor.
     */
    protected MoveAgentBase(Cfg cfg)
    {
        super(cfg);
        this.cfg = cfg;
    }
    
    /** Last move command which has been sent as competition in move block. */
    private Movement lastMove = Movement.NO_MOVE;
    
    /**
     * Method which select a move which should be send as competition
     * entry to Movement block.
     * 
     * @param actualPos Current position.
     * @param destination Destination point.
     * @return Selected movement.
     */
    protected abstract Movement selectMove(Position actualPos, Point2D destination);

    @Override
    protected void senseSelectAct()
    {
        // Either block may be empty; nothing is written to the movement block until both a
        // position and a destination are present.
        Point2D destination = space.read(cfg.blockDestination);
        Position actualPos = space.read(cfg.blockActualPos);
        
        if ((actualPos != null) && (destination != null))
        {
            // Inside destinationTolerance this agent removes its competition entry at cfg.priority
            // and does not write a stop command, so the movement block is left to other entries.
            if (actualPos.distance(destination) < cfg.destinationTolerance)
            {
                space.delete(cfg.blockMovement, 0, cfg.priority);
                log(5, "we are at the destination point!");
                return;
            }

            Movement move = selectMove(actualPos, destination);
            // A null move leaves this agent's previous entry in the movement block as it was,
            // while NO_MOVE removes it.
            if (move == null)
                return;
            
            // competition for move block
            if (move.equals(Movement.NO_MOVE))
            {
                space.delete(cfg.blockMovement, 0, cfg.priority);
            }
            else
                space.write(cfg.blockMovement, move, 0, cfg.priority);
            
            // logging
            if (!move.equals(lastMove))
            {
                log(2, "movement %s (was %s)", move, lastMove);
                lastMove = move;
            }
        }
        else
        {
            if (actualPos == null)
                log(5, "no position!");
            if (destination == null)
                log(5, "no destination!");
        }
    }
}
