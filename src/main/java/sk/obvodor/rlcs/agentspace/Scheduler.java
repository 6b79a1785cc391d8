package sk.obvodor.rlcs.agentspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import sk.obvodor.rlcs.Main;
import sk.obvodor.rlcs.security.Restricted;

public class Scheduler extends Agent
{
    public static class Cfg
    {
        public AgentGroup[] groups = new AgentGroup[0];

        public static class AgentGroup
        {
            public String name = "group";
            public Agent.Cfg[] agents = new Agent.Cfg[0];
        }
    }

    private Cfg cfg = new Cfg();
    private Collection<Agent> agents = new LinkedList<Agent>();
    private Map<Class, Collection<Agent>> agentsByCfgClass = new HashMap<Class, Collection<Agent>>();

    /**
     * The scheduler wakes every 500 ms to drop agents whose threads have died.
     */
    private Scheduler()
    {
        setPeriodicTrigger(500);
        setLogLevel(1);
    }

    private static Scheduler instance = new Scheduler();

    protected synchronized void senseSelectAct()
    {
        for (Iterator<Agent> it = agents.iterator(); it.hasNext();)
        {
            Agent a = it.next();
            if (!a.isAlive())
            {
                log(1, "agent " + a + " died!");
                it.remove();
            }
        }
    }

    public static Scheduler getInstance() { return instance; }

    public synchronized void quitAll() { quitAll(null); }
    /**
     * Agents in keep are neither exited nor killed, and keep becomes the new agent collection. The
     * rest get exit(), one second of grace, then kill() if they are still alive.
     */
    private void quitAll(Set<Agent> keep)
    {
        for (Agent a: agents)
        {
            if (keep != null && keep.contains(a))
                continue;

            log(1, "stopping agent: " + a);
            a.exit();
        }

        sleep(1000);

        for (Agent a: agents)
        {
            if (keep != null && keep.contains(a) || !a.isAlive())
                continue;

            log(1, "forcefully killing agent: " + a);
            a.kill();
        }

        if (keep != null)
            agents = keep;
        else
            agents.clear();
    }

    public synchronized void restart(final Cfg newCfg)
    {
        Thread t = Thread.currentThread();
        // Only the main thread or a ClientHandler thread may reconfigure the running agents.
        if (t != Main.getMainThread() && !t.getClass().equals(Main.ClientHandler.class))
        {
            log(0, "Scheduler.restart() denied for thread " + t);
            throw new SecurityException("Scheduler.restart() called from bad thread!");
        }

        // NOTE: BE SPECIFICALLY VERY CAREFUL WHEN CHANGING this code to keep security policy in check!

        // select agents to skip (reuse)
        // !! careful with Agent.Cfg.equals() !!, beware of effects of null values, could easily lead to security breach!
        Set<Agent> agentsToReuse = new HashSet<Agent>();
        // This holds configs that must not be launched: disabled ones and ones equal to a running
        // agent's config.
        Set<Agent.Cfg> configsToSkip = new HashSet<Agent.Cfg>();
        for (Scheduler.Cfg.AgentGroup g : newCfg.groups)
        {
            for (Agent.Cfg conf : g.agents)
            {
               // only enabled agents pass here!
               if (!conf.enabled)
               {
                   configsToSkip.add(conf);  // remember to skip this configuration
               }
               else
               {
                   // Lookup is by exact config class; an agent is reused only if it is still alive
                   // and all of its public config fields are equal.
                   Collection<Agent> sameClassAgents = agentsByCfgClass.get(conf.getClass());
                   if (sameClassAgents == null) continue; // no such agent currently running

                   for (Agent a : sameClassAgents)
                        if (a.isAlive() && a.getConfig().equals(conf))
                        {
                            log(2, "reusing agent: " + a);
                            agentsToReuse.add(a);
                            configsToSkip.add(conf);  // all done, remember not to launch again
                        }
            }
            }
        }
        quitAll(agentsToReuse);  // sadly we can't keep agents collection intact, beware of concurrent mods

        // launch new agents - skip agents marked for reuse
        // DO NOT pass this bunch of permissions and code over to agents !!!
        // this can seriously break security policy of the whole system!

        Collection<Agent> newAgents = new ArrayList<Agent>();
        for (Scheduler.Cfg.AgentGroup g: newCfg.groups)
            for (Agent.Cfg c: g.agents)
                if (!configsToSkip.contains(c))
                    newAgents.add(RestrictedAgentCreator.exec(c));
        this.cfg = newCfg;  // do up the state only after all restricted stuff has been executed - security

        agents.addAll(newAgents);
        for (Agent a : newAgents)
        {
            log(1, "starting agent: " + a);
            a.start();
        }

        // The index is rebuilt from the surviving and new agents. Agents added by launch() since
        // the last restart are not in it, so the next restart stops them instead of reusing them.
        agentsByCfgClass.clear();
        for (Agent a : agents)
        {
            Agent.Cfg c = a.getConfig();
            if (c == null)
            {
                log(2, "custom agent without config, agent class " + a);
                continue;
            }

            Class cfgClass = c.getClass();
            Collection<Agent> byClass = agentsByCfgClass.get(cfgClass);
            if (byClass == null)
            {
                byClass = new ArrayList<Agent>();
                agentsByCfgClass.put(cfgClass, byClass);
            }
            byClass.add(a);
        }
    }

    public synchronized void launch(final Agent.Cfg acfg)
    {
        Agent a;

        // A caller running on an agent's thread creates the agent under its own restrictions. Any
        // other caller goes through the restricted creator.
        if (sk.obvodor.rlcs.security.SecurityManager.getAgentForThread(Thread.currentThread()) != null)
            a = acfg.createAgent();
        else
        {
            a = RestrictedAgentCreator.exec(acfg);
        }

        agents.add(a);
        a.start();
    }

    private static class RestrictedAgentCreator implements Runnable
    {
        private Agent.Cfg cfg;
        private Agent agent;

        private RestrictedAgentCreator(Agent.Cfg cfg)
        {
            this.cfg = cfg;
        }

        private static Agent exec(Agent.Cfg cfg)
        {
            Class cfgClass = cfg.getClass();
            Class agClass = cfgClass.getEnclosingClass();
            // This is the same nesting rule createAgent enforces, checked here before the
            // restricted context is entered.
            if (agClass == null || !Agent.class.isAssignableFrom(agClass))
                throw new RuntimeException("Not an agent config class: " + cfgClass);

            RestrictedAgentCreator agentCreator = new RestrictedAgentCreator(cfg);
            new Restricted(agentCreator, "RestrictedAgentCreator", agClass).exec();
            return agentCreator.agent;
        }

        public void run() { agent = cfg.createAgent(); }
    }

    public synchronized Cfg getCurrentConfig() { return cfg; }
}
