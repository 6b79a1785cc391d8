/*
 * Base for agents that each run a loop on their own thread, woken by triggers from the shared
 * Space or from a shared timer. A subclass's nested Cfg holds public fields. The constructor
 * validates them and registers triggers; start() creates the thread and schedules the periodic
 * tasks. run() waits for triggered IDs, passes them to senseSelectAct, and on exit cancels its
 * timer tasks and detaches from the space. Triggers are ORed into a bitmask under one monitor, so
 * the agent's thread sees every ID raised since its last pass.
 */
package sk.obvodor.rlcs.agentspace;

import com.microstepmis.xplatform.AsElement;

import java.io.PrintStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ReflectPermission;
import java.security.Permissions;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import sk.obvodor.rlcs.security.Trusted;

public abstract class Agent implements Runnable
{
    

    /**
     * Settings read through public fields by reflection: validation, equality and the '$name'
     * trigger lookup see only public fields, inherited ones included. A subclass must be nested
     * inside its agent class for createAgent to work.
     */
    @Hidden
    @AsElement
    public static class Cfg
    {
        public Boolean enabled = true;
        public String id;
        public Integer logLevel = 0;
        public Integer timerPeriodMs;
        public String triggers;

        public void validate() { validator.validate(this); }

        private void validateImpl()
        {
            try
            {
                for (Field f : getClass().getFields())
                {
                    if (f.isAnnotationPresent(Required.class))
                        if (f.get(this) == null)
                            throw new IllegalArgumentException(f.getName() + " must be filled!");

                    if (f.isAnnotationPresent(Limited.class))
                    {
                        Limited l = f.getAnnotation(Limited.class);
                        Number v = (Number) f.get(this);
                        if (v != null && (v.doubleValue() < l.min() || v.doubleValue() > l.max()))
                            throw new IllegalArgumentException(f.getName() + " out of bounds!");
                    }
                }
            }
            catch (RuntimeException e) { throw e; }
            catch (Exception e) { throw new RuntimeException(e); }
        }

        /**
         * validate() reaches validateImpl only through this object's exec, with the fixed
         * permission set below.
         */
        public static class Validator extends Trusted
        {
            private Validator() { super("AgentCfgValidator", perms); }

            private static Permissions perms = new Permissions();
            static {
                perms.add(new RuntimePermission("accessDeclaredMembers"));
                perms.add(new ReflectPermission("suppressAccessChecks"));
                perms.add(new PropertyPermission("sun.misc.ProxyGenerator.saveGeneratedFiles", "read"));
                perms.add(new RuntimePermission("createClassLoader"));
                perms.setReadOnly();
            }

            private void validate(final Cfg cfg)
            {
                exec(new Runnable() {
                    public void run() { cfg.validateImpl(); }
                });
            }
        }

        @Target(ElementType.FIELD)
        @Retention(RetentionPolicy.RUNTIME)
        public @interface NoDefault { }

        @Target(ElementType.FIELD)
        @Retention(RetentionPolicy.RUNTIME)
        public @interface Limited
        {
            double min();
            double max();
        }

        @Target(ElementType.FIELD)
        @Retention(RetentionPolicy.RUNTIME)
        public @interface Required { }

        private static Validator validator = new Validator();

        /**
         * Builds the agent by reflection: the config's runtime class must be nested in an Agent
         * subclass with a public constructor taking exactly that class, e.g. CopierAgent.Cfg
         * yields new CopierAgent(cfg). A missing constructor or a class outside any agent throws
         * UnsupportedOperationException; failures inside the constructor come back wrapped in
         * RuntimeException.
         */
        public Agent createAgent()
        {
            Class cfgClass = getClass();
            Class agClass = cfgClass.getEnclosingClass();
            if (agClass != null && Agent.class.isAssignableFrom(agClass))
            {
                Constructor ctor;
                try { ctor = agClass.getConstructor(cfgClass); }
                catch (NoSuchMethodException e) {
                    throw new UnsupportedOperationException(
                            "No agent constructor taking config object (agent class: " + agClass + ").");
                }

                try { return (Agent) ctor.newInstance(this); }
                catch (Exception e) {
                    throw new RuntimeException("Failed to create agent from config (agent class: " + agClass + ").", e);
                }
            }
            throw new UnsupportedOperationException("Config class " + cfgClass + " not a member of Agent class.");
        }

        /**
         * Equal only for the same runtime class with every public field equal by equals(); two
         * nulls match, null against a value does not.
         */
        @Override
        public boolean equals(Object o)
        {
            if (o == null)
                return false;
            Class oc = o.getClass();
            if (!oc.equals(getClass()))
                return false;

            try
            {
                for (Field f : oc.getFields())
                {
                    Object ov = f.get(o);
                    Object thisv = f.get(this);
                    if (ov != null && thisv != null)
                    {
                        if (!ov.equals(thisv))
                            return false;
                    }
                    else if (ov != null || thisv != null)
                    {
                        return false;
                    }
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            return true;
        }

        /**
         * Equal configs are of one class, so the class's hash agrees with equals.
         */
        @Override
        public int hashCode() { return getClass().hashCode(); }

        /**
         * Returns a fresh empty set on each call; an override can pass the set through hideFields
         * to add field names.
         */
        public Set<String> getHiddenFields()
        {
            return new HashSet<String>();
        }

        /**
         * Adds the names to s and returns that same set, so an override of getHiddenFields can
         * return the call directly.
         */
        protected Set<String> hideFields(Set<String> s, String... f)
        {
            Collections.addAll(s, f);
            return s;
        }
    }



    
    /**
     * The agent's own thread; it runs Agent.run() and is named after toString(), so the config id
     * shows in the thread name.
     */
    public class AgentThread extends Thread
    {
        private AgentThread() { super(Agent.this, Agent.this.toString()); }
        public Agent getAgent() { return Agent.this; }
    }

    /**
     * Group for threads an agent spawns, named after the agent plus '/WorkerThreads', handed out
     * only by getWorkerThreadGroup.
     */
    public class WorkerThreadGroup extends ThreadGroup
    {
        private WorkerThreadGroup() { super(Agent.this.toString() + "/WorkerThreads"); }
        public Agent getAgent() { return Agent.this; }
    }

    /**
     * Bitmask of pending trigger IDs, guarded by triggerMonitor; trigger() ORs into it and run()
     * takes and clears it.
     */
    private int triggeredIDs = 0;
    private Object triggerMonitor = new Object();
    /**
     * One daemon timer for all agents, so the periodic tasks of every agent share its single
     * thread and do not keep the JVM alive.
     */
    private static Timer triggerTimer = new Timer("TriggerTimer", true);
    private boolean exitFlag = false;

    /**
     * Start time of the latest senseSelectAct pass; it stays 0 until the first pass, so
     * getIdleTime then returns the full epoch time.
     */
    private long lastSenseSelectAct;

    private Cfg cfg;
    private int logLevel = 0;

    /**
     * One formatter shared by all agents; logHeader uses it only while holding the System.err
     * lock.
     */
    protected static final DateFormat logTimeFormat = new SimpleDateFormat("HH:mm:ss:SSS");
    /**
     * Space singleton shared by every agent, for trigger registration and for subclasses' reads
     * and writes.
     */
    protected static Space space = Space.getInstance();

    /**
     * Validation runs before any trigger is registered, so an invalid config throws with nothing
     * attached to the space. A positive timerPeriodMs records a periodic task with ID 1, which
     * runs only after start().
     */
    protected Agent(Cfg cfg)
    {
        this.cfg = cfg;
        this.logLevel = cfg.logLevel;

        cfg.validate();

        if (cfg.timerPeriodMs != null && cfg.timerPeriodMs > 0)
        {
            setPeriodicTrigger(cfg.timerPeriodMs, 1);
            log(1, "registered timer (period: " + cfg.timerPeriodMs + ")");
        }

        if (cfg.triggers != null)
            registerTriggers(cfg.triggers, 1);
    }

    /**
     * Tokens are separated by whitespace, commas or semicolons; each is 'name' or 'name=id', the
     * id read by Integer.decode, so '4' and '0x4' both give 4. A '$field' token reads that public
     * String field of the config and parses its value again, with the token's id as the new
     * default: '$blockSource' with blockSource 'a, b=2' attaches a with ID 1 and b with ID 2.
     */
    private void registerTriggers(String triggers, int defaultId)
    {
        String[] trgTokens = triggers.split("[\\s,;]+");

        for (String trgTask: trgTokens)
        {
            // A leading separator makes split return an empty first token.
            if (trgTask.isEmpty())
                continue;

            String[] trgTaskInfo = trgTask.split("=");
            // A token with two '=' signs, such as 'a=1=2', is rejected.
            if (trgTaskInfo.length > 2)
                throw new IllegalArgumentException("Illegal char '=' in block name (agent class: " + this.getClass() + ").");

            int triggerID = defaultId;
            if (trgTaskInfo.length == 2)
                try {
                    triggerID = Integer.decode(trgTaskInfo[1]);
                }
                catch (NumberFormatException e) { throw new IllegalArgumentException("Invalid trigger ID: " + trgTaskInfo[1]); }

            String taskName = trgTaskInfo[0];
            if (taskName.startsWith("$"))
            {
                Field f;
                String name;
                try
                {
                    // A missing field or a non-String value ends up as an IllegalStateException
                    // wrapping the cause.
                    f = cfg.getClass().getField(taskName.substring(1));
                    name = (String) f.get(cfg);
                }
                catch (Throwable th)
                {
                    throw new IllegalStateException(th);
                }
                
                // a field left null names no block
                if (name != null)
                    registerTriggers(name, triggerID);
            }
            else
            {
                space.attachTrigger(taskName, this, triggerID);
                log(1, "registered trigger: " + taskName + " (id:" + triggerID + ")");
            }
        }
    }

    /**
     * Leaves cfg null: there is no validation and no triggers, getConfig() returns null, and
     * toString and the log header fall back to the class name and hash code.
     */
    protected Agent() { }

    public final void setLogLevel(int lvl) { logLevel = lvl; }

    /**
     * The thread object is created inside the Trusted context of ThreadCreator, then started from
     * the caller; the periodic triggers then go on the timer.
     */
    public final void start()
    {
        threadCreator.createThread(this);
        thread.start();
        for (Map.Entry<TimerTask, Long> task : timerTasks.entrySet())
            triggerTimer.schedule(task.getKey(), 0, task.getValue());
    }

    public static class ThreadCreator extends Trusted
    {
        private ThreadCreator() { super("AgentThreadCreator", perms); }

        private static Permissions perms = new Permissions();
        static {
            perms.add(new RuntimePermission("accessDeclaredMembers"));
            perms.setReadOnly();
        }

        /**
         * Creates the AgentThread inside exec under the accessDeclaredMembers permission and
         * stores it in the agent's thread field; start() then starts it from the caller.
         */
        private void createThread(final Agent a)
        {
            exec(new Runnable() {
                public void run() { a.thread = a.new AgentThread(); }
            });
        }
    }

    private static ThreadCreator threadCreator = new ThreadCreator();

    protected AgentThread thread;
    protected WorkerThreadGroup workerThreads;
    
    /**
     * Requires start() to have run, since the thread field is set only there.
     */
    public final void kill() { thread.stop(); }
    /**
     * False before start() and after the run loop has returned.
     */
    public final boolean isAlive() { return thread != null && thread.isAlive(); }

 
    protected void startup() { }
    protected void cleanup() { }


    /**
     * Periodic trigger tasks with their periods. start() puts them on the timer and the end of run()
     * cancels them, so the timer holds no agent that never started or has ended.
     */
    private Map<TimerTask, Long> timerTasks = new HashMap<TimerTask, Long>();

    protected void setPeriodicTrigger(final long period, final int triggerID)
    {
        // The first run is immediate (delay 0) once the agent starts, then repeats every period ms.
        timerTasks.put(new TimerTask() { public void run() { trigger(triggerID); } }, period);
    }

    protected void setPeriodicTrigger(long p) { setPeriodicTrigger(p, 1); }


    /**
     * The default ignores the bitmask; agents that tell triggers apart override this form, others
     * the no-argument one.
     */
    protected void senseSelectAct(int trigger) { senseSelectAct(); }

    protected void senseSelectAct() { }

    /**
     * IDs accumulate until the agent's thread takes them: trigger(1) then trigger(4) before it
     * wakes give one pass with mask 5. Any thread may call this.
     */
    public final void trigger(int trigger)
    {
        synchronized(triggerMonitor)
        {
            triggeredIDs |= trigger;
            triggerMonitor.notifyAll();
        }
    }

    /**
     * -1 has every bit set, so it raises all IDs at once.
     */
    public final void trigger() { trigger(-1); }

    /**
     * The flag is set first so the woken loop sees it and breaks; the interrupt also cuts short a
     * wait or the 5-second pause after an exception. Requires start() to have set the thread.
     */
    public final void exit()
    {
        exitFlag = true;
        trigger();
        thread.interrupt();
    }

    public final long getIdleTime() { return System.currentTimeMillis() - lastSenseSelectAct; }

    public final Cfg getConfig() { return cfg; }

    @SuppressWarnings("SleepWhileInLoop")  // we asume a periodic execution with time between acts (hence sleeps) > exec time of the act
    public final void run()
    {
        startup();

        // Waits only when nothing is pending, so triggers raised while senseSelectAct ran cause an
        // immediate next pass; taking and clearing the mask under the monitor loses no ID raised
        // in between.
        while (!exitFlag)
        {
            int tasks = 0;
            synchronized (triggerMonitor)
            {
                if (triggeredIDs == 0)
                    try { triggerMonitor.wait(); } catch (InterruptedException e) { }

                tasks = triggeredIDs;
                triggeredIDs = 0;
            }
            // Checked again after waking so that exit() does not cause one more pass.
            if (exitFlag)
                break;

            try {
                lastSenseSelectAct = System.currentTimeMillis();
                senseSelectAct(tasks);
            }
            catch (SecurityException e) {
                log(0, e, "security exception in senseSelectAct()");
                break;
            }
            catch (Exception e) {
                log(0, e, "exception in senseSelectAct()");
                sleep(5000);
            }
        }

        cleanup();

        // neither the timer nor the space triggers keep an agent that has ended
        for (TimerTask task : timerTasks.keySet())
            task.cancel();
        space.detachTriggers(this);
    }

    /**
     * Swallows the interruption, so an interrupt only shortens the sleep.
     */
    public static void sleep(long ms)
    {
        try { Thread.sleep(ms); }
        catch (InterruptedException e) { }
    }

    /**
     * Only the agent's own thread may get the group; it is created on the first request and reused
     * afterwards.
     */
    public final WorkerThreadGroup getWorkerThreadGroup()
    {
        if (Thread.currentThread() != thread)
            throw new SecurityException("Access to agent worker threads from outside denied!");

        if (workerThreads == null)
            workerThreads = new WorkerThreadGroup();

        return workerThreads;
    }

    /**
     * Class name, plus '/' and the config id when the id is non-empty; used as the thread name and
     * in the worker group name.
     */
    public String toString()
    {
        String ret = getClass().getName();
        if (cfg != null && cfg.id != null && cfg.id.length() > 0)
            ret += "/" + cfg.id;
        return ret;
    }



    /**
     * Passes msg through '%s' so a percent sign in it prints as is.
     */
    protected void log(int lvl, Object msg) { log(lvl, "%s", msg); }

    /**
     * Prints only when lvl is at most the current logLevel, so with the default 0 only level-0
     * messages appear. msg serves as a printf format for args, and holding the System.err lock
     * keeps the header and message of concurrent agents together.
     */
    protected void log(int lvl, String msg, Object... args)
    {
        if (lvl > logLevel)
            return;

        synchronized (System.err)
        {
            logHeader(System.err);
            System.err.printf(" - " + msg + "\n", args);
        }
    }

    protected void log(int lvl, Throwable e) { log(lvl, e, "Exception"); }
    protected void log(int lvl, Throwable e, Object msg) { log(lvl, e, "%s", msg); }
    /**
     * Same level test and lock as above, with ': ' before the message and the stack trace after
     * it.
     */
    protected void log(int lvl, Throwable e, String msg, Object... args)
    {
        if (lvl > logLevel)
            return;

        synchronized (System.err)
        {
            logHeader(System.err);
            System.err.printf(": " + msg + "\n", args);
            e.printStackTrace(System.err);
        }
    }

    /**
     * Prints the HH:mm:ss:SSS time, ' - ', the simple class name and, in brackets, the config id
     * when non-empty or otherwise '0x' plus the hex hash code.
     */
    private void logHeader(PrintStream s)
    {
        s.print(logTimeFormat.format(new Date(System.currentTimeMillis())));
        s.print(" - ");
        s.print(getClass().getSimpleName());
        s.print(" [");
        if (cfg != null && cfg.id != null && cfg.id.length() > 0)
            s.print(cfg.id);
        else
        {
            s.print("0x");
            s.print(Integer.toHexString(hashCode()));
        }
        s.print("]");
    }



    /**
     * Marker kept at run time and placed on types, as on Cfg.
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Hidden { }
}
