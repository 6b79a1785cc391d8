package sk.obvodor.rlcs.agents.robot;

import java.net.InetAddress;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.robot.Robot;

/**
 * Keeps one connection object to the robot daemon in blockComm, checking every 2 s by default. A
 * stored Robot that is alive ends the tick at once; one that is not is destroyed, removed from the
 * space, and the agent sleeps 1 s. Without a stored one it creates a Robot, sets credentials and
 * port, connects, optionally asks for exclusive access and checks liveness, publishing the object
 * only if every step succeeded and destroying it otherwise. Work on a published object is done
 * while holding its lock.
 */
public class ConnectionAgent extends Agent {
	public static class Cfg extends Agent.Cfg {
		{
			timerPeriodMs = 2000;
		}

		public String robotdHost;
		@Agent.Cfg.Limited(min = 1, max = 65535)
		public Integer robotdPort;
		public String username;
		public String password;

		public PredefinedRobot robot;

		public enum PredefinedRobot {
			REAL1(7123),
			REAL2(3331),
			REAL3(3332),
			SIM1(3333),
			SIM2(3334)
			;

			private int port;
			PredefinedRobot(int port)
			{
				this.port = port;
			}
			public int getPort()
			{
				return port;
			}
		}

		public boolean exclusive = true;

		@Agent.Cfg.Required @Agent.Cfg.NoDefault public String blockComm = "comm/robot?";

		@Override
		public void validate()
		{
			if(!((robot != null) ^ (robotdPort != null))) throw new IllegalArgumentException("Either robot or robotdPort (but not both) must be set.");
			super.validate();
		}
	}

	private final Cfg cfg;

	private String robotdIP;
	private int robotdPort;

	private static final String DEFAULT_USERNAME = "ui";
	private static final String DEFAULT_PASSWORD = "<robotd-password>";

	private int lastError = 0;
	private static final int ERROR_CONNECT = 1;
	private static final int ERROR_EXCLUSIVE = 2;
	private static final int ERROR_ISALIVE = 3;

	public ConnectionAgent(Cfg cfg)
	{
		super(cfg);
		this.cfg = cfg;
		try
		{
			// The host is resolved once, at construction; a failure here aborts creating the
			// agent.
			robotdIP = InetAddress.getByName(cfg.robotdHost).getHostAddress();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		// An explicit robotdPort takes precedence, otherwise the predefined robot's port is used;
		// validate ensures exactly one of the two is set.
		robotdPort = cfg.robotdPort == null ? cfg.robot.getPort() : cfg.robotdPort;

	}

	@Override
	protected void senseSelectAct()
	{
		Robot robot = space.read(cfg.blockComm);
		if(robot != null)
		{
			// The liveness check and the destruction run under the object's own lock, so they
			// cannot interleave with other code that locks the same Robot while using it.
			synchronized (robot) {
				if (robot.isalive() == 1)
					return;
				robot.destructor();
			}
			space.delete(cfg.blockComm);
			log(0, "disconnected from the robot.");
			sleep(1000);
			return;
		}

		int err = 0;

		try
		{
			robot = new Robot(0);
		}
		catch(Exception e)
		{
			log(0, e, "failed to create Robot object");
			return;
		}

		// A null username or password falls back to the built-in defaults.
		robot.user(cfg.username == null ? DEFAULT_USERNAME : cfg.username, cfg.password == null ? DEFAULT_PASSWORD : cfg.password);
		robot.portnumber(robotdPort);

		if(robot.connect(robotdIP) == 1)
		{
			log(0, "connected to robot.");
		}
		else
		{
			err = ERROR_CONNECT;
			log(0, "failed to connect to the robot.");
		}

		// Each later step runs only while err is still 0, so err ends up naming the first step
		// that failed.
		if(err == 0 && cfg.exclusive)
		{
			final String retVal = robot.exclusive("on");
			if(retVal.equals("ok"))
			{
				log(1, "exclusive robot access granted.");
			}
			else
			{
				err = ERROR_EXCLUSIVE;
				log(0, "exclusive robot access rejected: '" + retVal + "'");
			}
		}

		if(err == 0)
		{
			if(robot.isalive() == 1)
			{
				log(1, "the robot is alive");
			}
			else
			{
				err = ERROR_ISALIVE;
				// lastError still holds the previous tick's result here, so a robot that stays
				// dead is logged at level 0 only the first time and at level 4 afterwards.
				log(lastError == ERROR_ISALIVE ? 4 : 0, "the robot is dead");
			}
		}

		if(err == 0)
		{
			space.write(cfg.blockComm, robot);
		}
		else
		{
			// on error, destroy the Robot object
			log(2, "there was an error, closing the Robot object");
			robot.destructor();
		}
		// Holds this tick's outcome for the comparison above; a success resets it to 0.
		lastError = err;
	}

	@Override
	protected void cleanup()
	{
		// delete returns the removed object, so the Robot is taken out of the space before being
		// destroyed under its lock.
		Robot robot = (Robot)space.delete(cfg.blockComm);
		if(robot != null) synchronized(robot) { robot.destructor(); }
	}
}
