/*
 * Runs submitted tasks one at a time on a long-lived thread whose fixed permission set the
 * security manager checks. exec queues a task and blocks until the worker records its outcome,
 * then rethrows any runtime exception wrapped.
 */
package sk.obvodor.rlcs.security;

import java.security.Permissions;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class Trusted extends Thread {
	private Permissions permissions;
	private Queue<Runnable> queue = new LinkedList<Runnable>();
	private Map<Runnable, RuntimeException> finished = new HashMap<Runnable, RuntimeException>();

	protected Trusted(String name, Permissions permissions) {
		super(name);
		this.permissions = permissions;
		start();
	}

	public Permissions getPermissions() {
		return permissions;
	}

	@Override
	public void run() {
		while (true) {
			Runnable r;
			RuntimeException e;

			synchronized (this) {
				// queue and finished are guarded by this object's monitor; the worker sleeps until
				// exec notifies.
				while ((r = queue.poll()) == null) {
					try {
						wait();
					} catch (InterruptedException ie) {
					}
				}
			}
			e = null;
			try {
				r.run();
			} catch (RuntimeException re) {
				e = re;
			}
			synchronized (this) {
				// A null value marks clean completion, which containsKey tells apart from not yet
				// finished.
				finished.put(r, e);
				notifyAll();
			}
		}
	}

	public synchronized void exec(Runnable r) {
		queue.add(r);
		notifyAll();
		do {
			try {
				wait();
			} catch (InterruptedException ie) {
			}
		} while (!finished.containsKey(r));
		RuntimeException e = finished.remove(r);
		if (e != null)
			throw new RuntimeException(e);
	}
}
