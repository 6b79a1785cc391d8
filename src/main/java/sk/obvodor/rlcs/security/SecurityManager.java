/*
 * Decides JVM permission and thread-access checks by the kind of the calling thread. Privileged
 * system threads and client handlers pass. Trusted threads must be of an allowed class and hold
 * the permission. Agent threads and Restricted threads are judged by per-agent-class sets built
 * from PermissionDesc entries. Threads with no group pass, and checks made inside JDK privileged
 * actions pass for trusted and agent callers.
 */
package sk.obvodor.rlcs.security;

import java.lang.reflect.Constructor;
import java.security.Permission;
import java.security.Permissions;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.LoggingPermission;

import sk.obvodor.rlcs.Main;
import sk.obvodor.rlcs.agentspace.Agent;

public class SecurityManager extends java.lang.SecurityManager {
	/**
	 * Matched by exact runtime class, so a subclass of an allowed class is still refused.
	 */
	private static Collection<Class> allowedTrusted = new HashSet<Class>();

	static {
		allowedTrusted.add(Agent.Cfg.Validator.class);
		allowedTrusted.add(Agent.ThreadCreator.class);
	}

	/**
	 * Maps an agent class to its grants; every set is made read-only once the constructor
	 * finishes.
	 */
	private Map<Class, Permissions> permissions = new HashMap<Class, Permissions>();

	public SecurityManager(PermissionDesc[] permissions) {
		try {
			// build permission map
			for (PermissionDesc p : permissions) {
				// Each entry names classes by string; a failed lookup or reflective call aborts
				// construction as a RuntimeException.
				Class a = Class.forName(p.agent);
				Permissions ar = this.permissions.get(a);

				if (ar == null)
					this.permissions.put(a, ar = new Permissions());

				Class t = Class.forName(p.perm);
				// The permission class needs a public constructor taking (name, action), as
				// BasicPermission subclasses have.
				Constructor c = t.getConstructor(
						new Class[] { String.class, String.class });
				ar.add((Permission) c.newInstance(new String[] { p.name, p.action }));
			}

			// make permissions read only
			for (Permissions ar : this.permissions.values()) {
				ar.setReadOnly();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Agent threads name their agent directly; other threads count as the agent's if they sit in
	 * its worker thread group, and null means neither.
	 */
	public static Agent getAgentForThread(Thread t) {
		if (t instanceof Agent.AgentThread) {
			return ((Agent.AgentThread) t).getAgent();
		} else {
			ThreadGroup tg = t.getThreadGroup();
			if (tg instanceof Agent.WorkerThreadGroup)
				return ((Agent.WorkerThreadGroup) tg).getAgent();
		}
		return null;
	}

	/**
	 * These threads skip every permission check: the system group, the main thread and shutdown
	 * hooks.
	 */
	private static boolean isPrivileged(Thread t) {
		if (t.getThreadGroup() == Main.getSystemThreadGroup()) {
			return true;
		}
		if (t == Main.getMainThread()) {
			return true;
		}
		if (t instanceof Main.ShutdownHook) {
			return true;
		}
		return false;
	}

	/**
	 * Any Restricted caller is refused outright; op only feeds the log line.
	 */
	private static void checkRestricted(Thread caller, Object op) {
		if (caller instanceof Restricted) {
			logDenied(
					((Restricted) caller).getAgentClass(),
					caller, op);
			throw new SecurityException("Restricted thread");
		}
	}

	private static void checkRestricted(Thread caller) {
		checkRestricted(caller, null);
	}

	private static void logDenied(Object agent, Thread caller, Object op) {
		// TODO log it somewhere
		synchronized (System.err) {
			// Holding System.err's lock keeps lines from concurrent denials from interleaving.
			System.err.print("Permission denied (");
			if (agent != null)
				System.err.printf("agent: %s, ", agent);
			if ((caller instanceof Agent.AgentThread)
					&& ((Agent.AgentThread) caller)
							.getAgent() == agent) {
			} else {
				System.err.printf("thread: %s, ", caller);
			}
			System.err.printf("permission: %s)\n", op);
		}
	}

	/**
	 * True when the check comes from JDK code inside a privileged action of its own, as the JDK
	 * runs on any thread since Java 9 (linking a lambda, loading a class, making an annotation
	 * proxy). Code of the project or of an agent on the way there makes it false.
	 */
	private static boolean isJdkPrivileged() {
		// Skips this class's own frames, then walks frames of named modules until AccessController
		// appears; a frame with no module name, as for classpath code, ends the walk with false.
		// Example: SecurityManager frames, java.lang.invoke frames, AccessController, then a
		// java.base caller gives true.
		StackTraceElement[] stack = new Throwable().getStackTrace();
		int i = 0;
		while (i < stack.length && stack[i].getClassName().equals(SecurityManager.class.getName()))
			i++;
		for (; i < stack.length && stack[i].getModuleName() != null; i++) {
			if (stack[i].getClassName().equals("java.security.AccessController")) {
				while (i < stack.length && stack[i].getClassName().equals("java.security.AccessController"))
					i++;
				// the caller of doPrivileged must be JDK code too
				return i < stack.length && stack[i].getModuleName() != null;
			}
		}
		return false;
	}

	// When ThreadGroups are created provides a valid ThreadGroup
	@Override
	public ThreadGroup getThreadGroup() {
		// Threads started from an agent thread join its worker group, so getAgentForThread maps
		// them back to that agent.
		Agent a = getAgentForThread(Thread.currentThread());
		return a == null
				? super.getThreadGroup()
				: a.getWorkerThreadGroup();
	}

	// Thread must have proper permissions from an agent?
	@Override
	public void checkPermission(Permission perm) {
		Thread caller = Thread.currentThread();

		// Checked first, so these threads pass even where later rules would deny.
		if (isPrivileged(caller)) {
			return;
		}

		if (caller instanceof Main.ClientHandler) {
			return;
		}

		// trusted threads...
		if (caller instanceof Trusted) {
			// An unlisted Trusted subclass is treated as a forgery.
			if (!allowedTrusted.contains(caller.getClass())) {
				logDenied(null, caller, perm);
				throw new SecurityException("Permission denied for fake trusted thread.");
			}

			if (!((Trusted) caller).getPermissions().implies(perm) && !isJdkPrivileged()) {
				logDenied(null, caller, perm);
				throw new SecurityException("Permission denied, not one of allowed permissions for trusted thread.");
			}

			return;
		}

		Class agentClass = null;

		// agent and restricted threads...
		Agent callerAgent = getAgentForThread(caller);
		// A Restricted thread uses the permissions of the agent class it was created for.
		if (callerAgent != null)
			agentClass = callerAgent.getClass();
		else if (caller instanceof Restricted) {
			agentClass = ((Restricted) caller)
					.getAgentClass();
		}

		if (agentClass != null) {
			Permissions ar = permissions.get(agentClass);
			// && binds tighter than ||, so a JDK privileged action passes even for an agent class
			// with no grants.
			if (ar != null && ar.implies(perm) || isJdkPrivileged()) {
				return;
			}
			logDenied(agentClass, caller, perm);
			throw new SecurityException("Permission denied for agent.");
		}

		// Some JDK threads run without a thread group; they are allowed.
		if (caller.getThreadGroup() == null) {
			return;
		}

		// JDK logging cleaner thread needs logging permissions
		if (perm instanceof LoggingPermission
				&& caller.getClass().getName().equals(
						"java.util.logging.LogManager$Cleaner")) {
			return;
		}

		// otherwise deny access

		logDenied(null, caller, perm);
		throw new SecurityException("Unknown calling thread: " + caller);
	}

	@Override
	public void checkAccess(Thread thread) {
		Thread caller = Thread.currentThread();

		// Any thread, even a Restricted one, may act on itself.
		if (thread == caller) {
			return;
		}

		// Runs before the privileged test, so a Restricted caller is refused whatever its group.
		checkRestricted(caller, thread);

		if (isPrivileged(caller))
			return;

		if (caller instanceof Main.ClientHandler) {
			if (thread instanceof Restricted) {
				return;
			}

			if (thread instanceof Agent.AgentThread) {
				return;
			}

			// TODO allow more threads?
		}

		if (caller instanceof Agent.ThreadCreator
				&& thread instanceof Agent.AgentThread) {
			return;
		}

		// An agent's threads may manage any thread in that agent's worker group.
		Agent a = getAgentForThread(caller);
		if (a != null && thread
				.getThreadGroup() == a
						.getWorkerThreadGroup())
			return;

		// see checkPermission about threads without a thread group

		if (caller.getThreadGroup() == null)
			return;

		synchronized (System.err) {
			System.err.printf(
					"Access to thread %s denied for thread %s.\n",
					thread, caller);
		}
		throw new SecurityException("Thread access denied");
	}

	@Override
	public void checkAccess(ThreadGroup g) {
		Thread caller = Thread.currentThread();

		checkRestricted(caller, g);

		if (isPrivileged(caller)) {
			return;
		}

		if (caller.getThreadGroup() == g)
			return;

		Agent a = getAgentForThread(caller);
		// Past this block only an agent thread acting on its own worker group remains.
		if (a == null || g != a
				.getWorkerThreadGroup()) {
			// see checkPermission about threads without a thread group
			if (caller.getThreadGroup() == null)
				return;

			synchronized (System.err) {
				System.err.printf(
						"Access to thread group %s denied for thread %s.\n",
						g, caller);
			}
			throw new SecurityException("ThreadGroup access denied");
		}

		// That case further requires the subThread grant for the agent's class, checked as a
		// normal permission.
		checkPermission(new RLCSPermission("subThread"));
	}
}
