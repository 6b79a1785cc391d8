package sk.obvodor.rlcs.agents.os;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import sk.obvodor.rlcs.agentspace.Agent;

/**
 * Runs cfg.command as a format string on each tick, filling its placeholders with values read from
 * the blocks named in cfg.parameters.
 */
public class ExecuterAgent extends Agent
{
	public static class Cfg extends Agent.Cfg
	{
		@Agent.Cfg.Required public String command;
		public String parameters;
		public Boolean onlyIfFinished = true;
	}
	private Cfg cfg;
	
	// block name -> default value used when the block is empty
	private Map<String, String> blocks = new LinkedHashMap<String, String>();
	
	private Process process;
	
	public ExecuterAgent(Cfg cfg)
	{
		super(cfg);
		this.cfg = cfg;
		if(cfg.parameters != null)
			for(String s : cfg.parameters.split("[ ,;]+"))
			{
				if(s.length() == 0) continue;
				// Each token is "block" or "block:default". For example, "speed:0 name" maps speed
				// to "0" and name to "". A repeated block keeps its first position but takes the
				// last default.
				String[] ss = s.split(":");
				if(ss.length > 2) throw new IllegalArgumentException("More than one colon in block specification!");
				blocks.put(ss[0], ss.length == 2 ? ss[1] : "");
			}
	}
	
	@Override
	protected void senseSelectAct()
	{
		// exitValue throws while the process is still running, so with onlyIfFinished a new command
		// starts only after the previous one has exited.
		if(process != null && cfg.onlyIfFinished)
		{
			try
			{
				process.exitValue();
			}
			catch(IllegalThreadStateException e)
			{
				return;
			}
			process = null;
		}
		
		Object[] os = null;
		
		// Arguments follow the order of cfg.parameters, so format placeholders match it by
		// position. A block that is absent falls back to its default.
		if(!blocks.isEmpty())
		{
			os = new Object[blocks.size()];
			int i = 0;
			for(Map.Entry<String, String> e : blocks.entrySet())
			{
				Object o = space.read(e.getKey());
				os[i++] = o == null ? e.getValue() : o;
			}
		}
		
		final String s = String.format(cfg.command, os);
		
		try
		{
			// The command is split on whitespace without a shell, as Runtime.exec(String) does, so
			// quotes and pipes are passed through literally. Its input and output are the server's
			// own, so no pipe that nobody reads can fill up and stop it.
			process = new ProcessBuilder(s.trim().split("\\s+")).inheritIO().start();
		}
		catch(IOException e)
		{
			throw new RuntimeException("Failed to execute command", e);
		}
	}

	@Override
	protected void cleanup()
	{
		if(process != null)
		{
			try
			{
				// Only a process that is still running gets destroyed.
				process.exitValue();
			}
			catch(IllegalThreadStateException e)
			{
				log(0, "forcibly terminating command process");
				process.destroy();
			}
		}
	}
}
