/*
 * Runs a task for an agent class on its own thread and hands any runtime exception back to the
 * waiting starter.
 */
package sk.obvodor.rlcs.security;

public class Restricted extends Thread {
	private volatile RuntimeException exception;
	private Class agentClass;

	public Restricted(Runnable r, String name, Class agentClass) {
		super(r, name);
		this.agentClass = agentClass;
	}

	public Class getAgentClass() {
		return agentClass;
	}

	/**
	 * Interrupts are ignored, so this returns only after the thread has ended.
	 */
	public void exec() {
		start();
		while (true) {
			try {
				join();
				break;
			} catch (InterruptedException e) {
			}
		}
		if (exception != null)
			throw new RuntimeException(exception);
	}

	@Override
	public void run() {
		try {
			super.run();
		} catch (RuntimeException e) {
			exception = e;
		}
	}
}
