/*
 * Agent that copies the value of one space block into another each time it is triggered, by
 * default through triggers attached to the source block.
 */
package sk.obvodor.rlcs.agents.space;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.agentspace.Space;

public class CopierAgent extends Agent {
    private final CopierAgent.Cfg cfg;

    public static class Cfg extends Agent.Cfg {
        @Required public String blockSource, blockTarget;

        public Float priority;
        public Long validity;
        public Boolean copyNull = false;

        public Cfg() {
            // '$blockSource' makes the agent's triggers follow whatever block name the blockSource
            // field holds.
            this.triggers = "$blockSource";
        }
    }

    public CopierAgent(CopierAgent.Cfg cfg) {
        super(cfg);

        this.cfg = cfg;
    }

    @Override
    protected void senseSelectAct() {
        Space.Block b = space.getBlock(cfg.blockSource);
        if (b == null) return;

        if (b.getValue() == null && !cfg.copyNull)
            return;

        float priority = cfg.priority == null ? b.getPriority() : cfg.priority;
        // With validity set, the copy is valid from now for that many ms, e.g. validity 5000 gives
        // [now, now+5000]; otherwise the source block's window is kept.
        long validFrom = cfg.validity == null ? b.getValidFrom() : System.currentTimeMillis();
        long validTo = cfg.validity == null ? b.getValidTo() : validFrom + cfg.validity;

        space.write(cfg.blockTarget, b.getValue(), validFrom, validTo, priority);
    }
}
