/*
 * A process-wide key/value store of blocks, each holding a value, a validity interval, a priority
 * and the agents to trigger when it changes. A write is rejected when the stored priority exceeds
 * the new one by more than 1e-5. Blocks with a finite validTo go into a queue ordered by expiry. A
 * thread started by the constructor sleeps on the Space monitor until the earliest expiry or a
 * notifyAll from write, then removes the block. Blocks that still have triggers are reset in place
 * rather than removed, so their triggers survive.
 */
package sk.obvodor.rlcs.agentspace;

import com.microstepmis.xplatform.CustomXmlMappable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;

public class Space
{
	/**
	 * Holds the stored state for one key; triggers maps each agent to the number handed back to it
	 * on every change.
	 */
	public static class Block implements CustomXmlMappable
	{
		private String name;
		private Object value;
		private long validFrom;
		private long validTo;
		private float priority;
		
		/**
		 * Stays null until attachTrigger creates it.
		 */
		private Map<Agent, Integer> triggers;
		
		/**
		 * Creates a trigger-only placeholder, whose reset values make it read as null.
		 */
		private Block(String name)
		{
			this.name = name;
			reset();
		}
		
		private Block(String name, Object value, long validFrom, long validTo, float priority)
		{
			this.name = name;
			set(value, validFrom, validTo, priority);
		}
				
		private void set(Object value, long validFrom, long validTo, float priority)
		{
			this.value = value;
			this.validFrom = validFrom;
			this.validTo = validTo;
			this.priority = priority;
		}
		
		/**
		 * validTo = Long.MIN_VALUE makes a reset block count as already expired in detachTriggers,
		 * and the lowest priority lets a write of any priority through.
		 */
		private void reset()
		{
			set(null, Long.MAX_VALUE, Long.MIN_VALUE, -Float.MAX_VALUE);
		}
		
		public Object getValue()
		{
			return value;
		}

		public long getValidFrom()
		{
			return validFrom;
		}

		public long getValidTo()
		{
			return validTo;
		}

		public float getPriority()
		{
			return priority;
		}
		
		/**
		 * Runs while the Space lock is held, since every caller is synchronized.
		 */
		private void trigger()
		{
			if (triggers != null)
				for (Map.Entry<Agent, Integer> agent2val : triggers.entrySet())
					agent2val.getKey().trigger(agent2val.getValue().intValue());
		}
		
		/**
		 * Orders by ascending validTo, so the queue head is always the block that expires first.
		 */
		private static class ExpirationComparator implements Comparator<Block>
		{
			public int compare(Block b1, Block b2)
			{
				return b1.validTo < b2.validTo ? -1 :
					(b1.validTo == b2.validTo ? 0 : 1);
			}			
		}
		
		/**
		 * Copies the block's fields once, when it is created.
		 */
		public class XmlMappable
		{
			public String name = Block.this.name;
			public Object value = Block.this.value;
			public long validFrom = Block.this.validFrom;
			public long validTo = Block.this.validTo;
			public float priority = Block.this.priority;
		}
		
		/**
		 * A value that is itself CustomXmlMappable is swapped for its own mappable form.
		 */
		public XmlMappable getXmlMappable()
		{
			XmlMappable xmObj = new XmlMappable();
			if (value instanceof CustomXmlMappable)
				xmObj.value = ((CustomXmlMappable)value).getXmlMappable();
			return xmObj;
		}
	}
	
	/**
	 * Built at class load, so the expiration thread starts on first use of Space.
	 */
	private static Space singleton = new Space();
	
	private Map<String, Block> blocks = new HashMap<String, Block>();
	
	private PriorityQueue<Block> expirationQueue = 
		new PriorityQueue<Block>(16, new Block.ExpirationComparator());

	private Space()
	{
		new Thread("SpaceExpirationThread")
		{
			public void run()
			{
				expirationThread();
			}			
		}.start();
	}
	
	public static Space getInstance()
	{
		return singleton;
	}
	
	/**
	 * The unchecked cast means a wrong T fails with ClassCastException at the caller's assignment.
	 * A missing key and a placeholder block both give null.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T read(String key)
	{
		Block block = blocks.get(key);
		return block == null ? null : (T) block.value;
	}
	
	/**
	 * A stored null and a missing key both return defVal.
	 */
	public Object read(String key, Object defVal)
	{
		Object val = read(key);
		return val == null ? defVal : val;
	}
	
	/**
	 * Returns a detached copy without triggers, so the caller cannot change stored state through
	 * it.
	 */
	public synchronized Block getBlock(String key)
	{
		Block block = blocks.get(key);
		return block == null ? null : 
			new Block(key, block.value, block.validFrom, block.validTo, block.priority);
	}
	
	/**
	 * Example: dur 5000 at time t stores validity [t, t+5000].
	 */
	public Object write(String key, Object value, long dur, float priority)
	{
		// non-positive duration means the value never expires
		long from = System.currentTimeMillis();
		long to = dur > 0 ? from + dur : Long.MAX_VALUE; 
		return write(key, value, from, to, priority);		
	}	
	
	public Object write(String key, Object value, long dur)
	{
		return write(key, value, dur, 0.0f);
	}	
	
	public Object write(String key, Object value)
	{
		return write(key, value, 0);
	}	
	
	/**
	 * A write that is not rejected by priority stores null. Only dur == 0 removes the block at
	 * once, and only when the write was not rejected.
	 */
	public synchronized Object delete(String key, long dur, float prio)
	{
		Object result = write(key, null, dur, prio);
		// an accepted write has just set this priority; a rejected one left a higher one
		if (dur == 0 && blocks.get(key).priority == prio)
			removeBlock(blocks.get(key));
		return result;
	}	
	
	public Object delete(String key)
	{
		return delete(key, 0, 0.0f);
	}	
	
	/**
	 * Returns the previous value even when the write is rejected. With a stored priority of 1.0, a
	 * write at 1.0 is accepted and a write at 0.5 is rejected.
	 */
	public synchronized Object write(String key, Object value, long from, long to, float priority)
	{
		Block block = blocks.get(key);
		
		Object result = block == null ? null : block.value;
		
		if (block == null || !(block.priority - priority > 1.0e-5))
		{
			if (block != null)
				expirationQueue.remove(block);	// cannot change compared key!
			
			if (block == null)
				blocks.put(key, block = new Block(key, value, from, to, priority));				
			else
				block.set(value, from, to, priority);
			
			// Blocks that never expire stay out of the queue. notifyAll wakes the expiration
			// thread so it can recompute its wait for a possibly earlier head.
			if (to != Long.MAX_VALUE)
			{
				expirationQueue.add(block);
				notifyAll();
			}
			
			// Fires on every accepted write, including writes of null.
			block.trigger();
		}
		
		return result;
	}
	
	/**
	 * Creates a placeholder block if the key is absent. Attaching the same agent again replaces
	 * its number.
	 */
	public synchronized void attachTrigger(String key, Agent ag, int no)
	{
		Block block = blocks.get(key);
		if (block == null)
			blocks.put(key, block = new Block(key));
		if (block.triggers == null)
			block.triggers = new HashMap<Agent, Integer>();
		block.triggers.put(ag, new Integer(no));
	}
	
	/**
	 * Drops only blocks whose validity has passed; a placeholder has validTo Long.MIN_VALUE, so it
	 * always qualifies.
	 */
	public synchronized void detachTriggers(Agent ag)
	{
		for (Iterator<Block> it = blocks.values().iterator(); it.hasNext();)
		{
			Block block = it.next();
			if (block.triggers != null && block.triggers.remove(ag) != null &&
				block.triggers.isEmpty() && block.validTo < System.currentTimeMillis())
			{
				// no triggers left, so the block is dropped entirely
				it.remove();
				expirationQueue.remove(block);
			}
		}
	}
	
	public synchronized void trigger(String key)
	{
		Block block = blocks.get(key);
		if (block != null)
			block.trigger();
	}
	
	/**
	 * Holds the monitor, but each wait releases it. Interrupts only restart the loop.
	 */
	private synchronized void expirationThread()
	{
		while (true) 
		{
			Block block = expirationQueue.peek();
			if (block == null)
			{
				try {wait();} catch (InterruptedException _e) {}
				continue;		
			}
			long now = System.currentTimeMillis();
			if (block.validTo > now)
			{
				try {wait(block.validTo - now);} catch (InterruptedException _e) {}
				continue;
			}
			removeBlock(block);
		}			
	}
	
	/**
	 * The caller must hold the lock.
	 */
	private void removeBlock(Block block)
	{
		if (block.triggers == null || block.triggers.isEmpty())
			blocks.remove(block.name);
		else
			block.reset();
		
		expirationQueue.remove(block);	// should work also for empty or missing element!
	}

	
}
