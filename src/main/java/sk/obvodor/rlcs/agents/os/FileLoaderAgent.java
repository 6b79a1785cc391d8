/*
 * Polls a file on the agent timer (every 100 ms by default) and writes its content to the
 * blockContent space block, either as raw bytes or as text decoded with the configured charset.
 * Each tick compares the file's modification time with the last one loaded, and when
 * loadOnlyModified is set an unchanged file is skipped. A missing file or a read failure is logged
 * once per run of the same error and retried on the next tick, while a file over the size cap ends
 * the tick with an exception.
 */
package sk.obvodor.rlcs.agents.os;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import sk.obvodor.rlcs.agentspace.Agent;

public class FileLoaderAgent extends Agent
{
	public static class Cfg extends Agent.Cfg
	{
		{ timerPeriodMs = 100; }
		
		@Agent.Cfg.Required public String path;
		
		public enum FileType
		{
			BINARY,
			TEXT,
		}
		
		public FileType fileType = FileType.BINARY;
		public String charset;
		
		public Boolean loadOnlyModified = true;
		
		@Agent.Cfg.Required public String blockContent;
		
		@Override
		public void validate()
		{
			super.validate();
			// Charset.forName throws for a null or unknown name, so a TEXT configuration without a
			// usable charset is rejected at validation instead of on the first load.
			if(fileType == FileType.TEXT) Charset.forName(charset);
		}
	}
	private Cfg cfg;
	
	private static int MAX_FILE_SIZE_MB = 1;
	
	private File file;
	private long lastTimeStamp = 0;
	
	private int lastError = 0;
	private static final int ERROR_EXIST = 1;
	private static final int ERROR_READ = 2;
	
	public FileLoaderAgent(Cfg cfg)
	{
		super(cfg);
		this.cfg = cfg;
		file = new File(cfg.path);
	}
	
	@Override
	protected void senseSelectAct()
	{
		long thisTimeStamp = file.lastModified();
		// File.lastModified returns 0 when the file does not exist, so a zero timestamp is the
		// missing-file case.
		if(thisTimeStamp == 0)
		{
			if(lastError != ERROR_EXIST) log(0, "The file does not exist.");
			lastError = ERROR_EXIST;
			return;
		}
		
		if(cfg.loadOnlyModified && thisTimeStamp == lastTimeStamp) return;
		
		final long fileSize = file.length();
		// The cap is 1 × 1024 × 1024 = 1048576 bytes, which also keeps the int cast below in
		// range.
		if(fileSize > MAX_FILE_SIZE_MB * 1024 * 1024) throw new RuntimeException("File too big!");
		
		byte[] data = new byte[(int)fileSize];
		try(FileInputStream fis = new FileInputStream(file))
		{
			int bytesRead = fis.read(data);
			// One read call may return fewer bytes than asked for; a short read counts as a read
			// error, and lastTimeStamp stays unchanged so the file is loaded again on the next
			// tick.
			if(bytesRead != fileSize) throw new IOException();
		}
		catch(IOException e)
		{
			if(lastError != ERROR_READ) log(0, "File read error.");
			lastError = ERROR_READ;
			return;
		}
		
		lastTimeStamp = thisTimeStamp;
		lastError = 0; // a later failure is logged again
		
		if(cfg.fileType == Cfg.FileType.BINARY)
		{
			space.write(cfg.blockContent, data);
		}
		else try
		{
			space.write(cfg.blockContent, new String(data, cfg.charset));
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
}
