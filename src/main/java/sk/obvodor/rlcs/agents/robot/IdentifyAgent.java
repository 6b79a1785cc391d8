/*
 * Runs when the detection-data block is triggered and finds which detection is this robot, marks
 * it with identify, re-triggers the block, and stores the resulting pose in blockDetectedPos,
 * blockActualPos and blockPosHistory. It tries three methods in order, each only when the previous
 * one found nothing: the single unidentified detection; an unidentified detection that matches the
 * position history at the detection's timestamp; and, with exclusive access, turning the robot in
 * place and looking for a detection that stayed put while its heading changed by about π/2. The
 * first two methods shift the detected pose forward by the robot's own motion since that
 * timestamp. The tick ends early when a detection already carries this robot's number.
 */
package sk.obvodor.rlcs.agents.robot;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.data.DetectionData;
import sk.obvodor.rlcs.data.Position;
import sk.obvodor.rlcs.data.PositionQueue;
import sk.obvodor.rlcs.data.TimedPosition;
import sk.obvodor.robot.Robot;

public class IdentifyAgent extends Agent
{
	public static class Cfg extends Agent.Cfg
	{
		{ triggers = "$blockDetectionData"; }

		@Agent.Cfg.Required public Integer robotNum;
		public boolean exclusive = true;

		/**
		 * History match: a detection qualifies when it is closer than moveToleranceDistance to the
		 * historical position and its heading differs by less than moveToleranceHeading.
		 */
		public Double moveToleranceDistance = 30d;
		public Double moveToleranceHeading = Math.PI / 4;
		/**
		 * Turn check: the same detection must move less than turnToleranceDistance, and its
		 * heading difference must be within turnToleranceHeading of π/2.
		 */
		public Double turnToleranceDistance = 2d;
		public Double turnToleranceHeading = Math.PI / 20;

		@Agent.Cfg.Required @Agent.Cfg.NoDefault public String blockComm = "comm/robot?";
		@Agent.Cfg.Required @Agent.Cfg.NoDefault public String blockDetectionData = "detectionData";
		@Agent.Cfg.Required @Agent.Cfg.NoDefault public String blockPosHistory = "posHistory/robot?";
		@Agent.Cfg.Required @Agent.Cfg.NoDefault public String blockMovement = "movement/robot?";
		@Agent.Cfg.Required @Agent.Cfg.NoDefault public String blockDetectedPos = "detectedPos/robot?";
		@Agent.Cfg.Required @Agent.Cfg.NoDefault public String blockActualPos = "actualPos/robot?";
	}
	private final Cfg cfg;

	public IdentifyAgent(Cfg cfg)
	{
		super(cfg);
		this.cfg = cfg;
	}

	/**
	 * History entries older than now - 2000 ms are dropped.
	 */
	private static final long POSITION_HISTORY_MS = 2000;

	@Override
	protected void senseSelectAct()
	{
		final DetectionData detectionData = space.read(cfg.blockDetectionData);
		if (detectionData == null) {
			log(5, "no detection data");
			return;
		}

		Position oldLocation = null;

		// look for unidentified robots; stop if this robot is already identified
		DetectionData.Robot possibleObstacle = null;
		boolean multipleObstacles = false;
		// Remembers the first unidentified detection and flags when there is more than one; a
		// detection already numbered as this robot ends the tick.
		for (DetectionData.Robot r : detectionData.getRobots()) {
			if (r.robotNum == null) {
				if (possibleObstacle == null) possibleObstacle = r;
					else multipleObstacles = true;
			} else if (r.robotNum.intValue() == cfg.robotNum.intValue()) {
				log(4, "already identified");
				return;
			}
		}

		// if exactly one robot is unidentified, assume it is this one
		if (oldLocation == null && possibleObstacle != null && !multipleObstacles && possibleObstacle.robotNum == null) {
			// XXX test
			oldLocation = possibleObstacle.position;
			// Triggering the block after identify marks the detection data as changed for the
			// agents triggered by it.
			possibleObstacle.identify(cfg.robotNum, cfg.blockActualPos);
			space.trigger(cfg.blockDetectionData);
			// initialize actual pos according to most recent location estimate
			PositionQueue posHistory = space.read(cfg.blockPosHistory);
			// The raw detection is kept when there is no history or no history entry for the
			// detection time; otherwise it is shifted by the motion since then. For example,
			// detected at (100, 200), history at that time (90, 190) and newest (95, 190) give
			// (105, 200).
			if (posHistory != null) {
				Position newestPos, posAtTime;
				// Both history reads happen under the lock that updateRobotActualPosition holds
				// while pruning and appending, so the two positions come from the same state of
				// the queue.
				synchronized (posHistory) {
					newestPos = posHistory.getNewest();
					posAtTime = posHistory.getPositionByTime(detectionData.getTimeStamp());
				}
				if (posAtTime != null) {
					oldLocation = new Position(oldLocation.getPosX() + newestPos.getPosX() - posAtTime.getPosX(),
							oldLocation.getPosY() + newestPos.getPosY() - posAtTime.getPosY(),
							oldLocation.getHeading() + newestPos.getHeading() - posAtTime.getHeading());
				}
			}
		}

		// if not, compare with position history
		if (oldLocation == null) {
			PositionQueue posHistory = space.read(cfg.blockPosHistory);
			if (posHistory != null) {
				Position posAtTimeOfTheDetection, newestPos;
				synchronized (posHistory) {
					posAtTimeOfTheDetection = posHistory.getPositionByTime(detectionData.getTimeStamp());
					newestPos = posHistory.getNewest();
				}
				// Without a history entry for the detection time this method matches nothing and
				// falls through to the turn.
				if(posAtTimeOfTheDetection != null) {
					divaj:
					for (DetectionData.Robot dr : detectionData.getRobots()) {
						// try to get the same position
						Position drPos = dr.position;
						// Both distance and heading must be within tolerance, and a detection
						// identified as another robot is not taken. The first matching detection wins.
						if (dr.robotNum == null && drPos.distance(posAtTimeOfTheDetection) < cfg.moveToleranceDistance && Math.abs(drPos.headingDiff(posAtTimeOfTheDetection)) < cfg.moveToleranceHeading) {
							// update actual position to most recent location estimate
							oldLocation = new Position(drPos.getPosX() + newestPos.getPosX() - posAtTimeOfTheDetection.getPosX(),
									drPos.getPosY() + newestPos.getPosY() - posAtTimeOfTheDetection.getPosY(),
									drPos.getHeading() + newestPos.getHeading() - posAtTimeOfTheDetection.getHeading());
							dr.identify(cfg.robotNum, cfg.blockActualPos);
							space.trigger(cfg.blockDetectionData);
							break divaj;
						}
					}
				}
			}
		}

		// if not, try to turn a (possibly) over-plate picked robot
		if (oldLocation == null && cfg.exclusive) {
			Robot robot = space.read(cfg.blockComm);
			if (robot == null) {
				log(5, "not connected");
				return;
			}
			space.delete(cfg.blockMovement, 20000, Float.POSITIVE_INFINITY); // delete old unfinished moves
			log(1, "identifying robot...");
			try {
				// Detection data is read 3 s after the old moves are deleted and again 3 s after
				// the turn completes, giving one snapshot from before the turn and one from after
				// it.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				log(2, "interrupted");
				return;
			}

			final DetectionData detectionData1 = space.read(cfg.blockDetectionData);
			if (detectionData1 == null) {
				log(0, "no detection data before turn"); // XXX let IdentifyAgent handle non-identification
				return;
			}

			// turn robot 90 degrees
			log(1, "rt 90");
			// TODO configure
			synchronized (robot) {
				if (!robot.connected()) {
					log(1, "robot disconnected");
					return;
				}

				// The robot lock is held while isdone is polled every 100 ms, with isalive checked
				// on every 10th poll; a dead robot or an interrupt ends the tick with no
				// identification.
				robot.rt((short)720);
				int polls = 1;
				while (robot.isdone() != 1) {
					// LATER assure eventual termination
					if (polls % 10 == 0 && robot.isalive() != 1) {
						log(1, "robot disconnected");
						return;
					}
					try {
						Thread.sleep(100);
						polls++;
					} catch (InterruptedException e) {
						log(2, "interrupted");
						return;
					}
				}
			}
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				log(2, "interrupted");
				return;
			}

			final DetectionData detectionData2 = space.read(cfg.blockDetectionData);
			if (detectionData2 == null) {
				log(0, "no detection data after turn"); // XXX let IdentifyAgent handle non-identification
				return;
			}

			// Each detection from before the turn is paired with the detections from after it; the
			// first pair that passes the turn check wins, and its after-turn pose is used without
			// any shift.
			dr1:
			for (DetectionData.Robot dr1 : detectionData1.getRobots()) {
				Position dr1Position = dr1.position;
				for (DetectionData.Robot dr2 : detectionData2.getRobots()) {
					Position dr2Position = dr2.position;
					if (dr1Position.distance(dr2Position) < cfg.turnToleranceDistance && Math.abs(dr2Position.headingDiff(dr1Position) - Math.PI / 2) < cfg.turnToleranceHeading) {
						oldLocation = dr2Position;
						dr2.identify(cfg.robotNum, cfg.blockActualPos);
						space.trigger(cfg.blockDetectionData);
						break dr1;
					}
				}
			}

			if (oldLocation == null) {
				log(1, "identification failed");
				return; // XXX handle identification failure
			}
			log(1, "identification successful");
			space.delete(cfg.blockMovement, 0, Float.POSITIVE_INFINITY); // delete old unfinished moves
		}

		// Any method that succeeded leaves its pose here, and updating the actual position shifts
		// the history by the correction.
		if (oldLocation != null)
		{
			space.write(cfg.blockDetectedPos, oldLocation);
			updateRobotActualPosition(cfg.blockActualPos, cfg.blockPosHistory, oldLocation, true); // XXX atomic
		}
	}

	// XXX remove?
	static void updateRobotActualPosition(String blockPosition, String blockPosHistory, Position pos) {
		// Package-visible form that never shifts the history and only prunes it and appends the
		// new position.
		updateRobotActualPosition(blockPosition, blockPosHistory, pos, false);
	}

	/**
	 * space.write returns the block's previous value, and that value is the old position used for
	 * the shift. A missing history queue is created and stored first. When transform is set, the
	 * jump from the old to the new position is passed to shiftBy, so moving from (0, 0) to (10, 5)
	 * shifts by (10, 5).
	 */
	private static void updateRobotActualPosition(String blockPosition, String blockPosHistory, Position pos, boolean transform) {
		final Position oldPos = (Position) space.write(blockPosition, pos);
		PositionQueue posHistory = space.read(blockPosHistory);
		if(posHistory == null) {
			posHistory = new PositionQueue();
			space.write(blockPosHistory, posHistory);
		}
		final long now = System.currentTimeMillis();
		long posHistoryDeadline = now - POSITION_HISTORY_MS;
		// Pruning, shifting and appending all happen under the history's lock; with now = 10000,
		// entries stamped before 8000 are dropped before the new entry is added.
		synchronized(posHistory) {
			// delete outdated entries
			while (!posHistory.isEmpty() && posHistory.getOldest().getTimeStamp() < posHistoryDeadline) posHistory.removeOldest();

			// transform the last pos if appropriate
			if(transform && oldPos != null)
				posHistory.shiftBy(pos.getPosX() - oldPos.getPosX(), pos.getPosY() - oldPos.getPosY(), pos.headingDiff(oldPos), now);

			// add current pos
			posHistory.add(new TimedPosition(pos, now));
		}
	}
}
