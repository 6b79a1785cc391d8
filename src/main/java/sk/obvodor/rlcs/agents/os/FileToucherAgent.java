/*
 * Sets the configured file's modification time to now on each tick and logs every failure;
 * setLastModified does not create a missing file, so that case fails too.
 */
package sk.obvodor.rlcs.agents.os;

import java.io.File;

import sk.obvodor.rlcs.agentspace.Agent;

public class FileToucherAgent extends Agent
{
	public static class Cfg extends Agent.Cfg
	{
		@Agent.Cfg.Required @Agent.Cfg.NoDefault public String filePath = "/var/www/imgcalib/do_calib.touch";
	}
	
	private File file;
	
	public FileToucherAgent(Cfg cfg)
	{
		super(cfg);
		file = new File(cfg.filePath);
	}
	
	@Override
	protected void senseSelectAct()
	{
		if(!file.setLastModified(System.currentTimeMillis()))
			log(0, "failed to touch the file: " + file.getPath());
	}
}
