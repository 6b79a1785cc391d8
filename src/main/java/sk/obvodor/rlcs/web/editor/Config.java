/*
 * Holds the editor's view of a scheduler configuration, with named groups that mix behaviour
 * references and explicitly listed agent configurations, and converts it to a Scheduler.Cfg. The
 * Scheduler constructor copies only group names and agent arrays, leaving behaviours empty;
 * asSchedulerCfg expands each behaviour into agents through its BehaviourDesc.
 */
package sk.obvodor.rlcs.web.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import sk.obvodor.rlcs.agentspace.Agent;
import sk.obvodor.rlcs.agentspace.Scheduler;

public class Config {
	public Group [] groups = new Group[0];

	public static class Group {
		public String name;
		public Behaviour[] behaviours = new Behaviour[0];
		public Agent.Cfg[] agents = new Agent.Cfg[0];
	}

	public static class Behaviour {
		public String name;
		public HashMap<String, Object> params = new HashMap<>();
	}

	public Config() {
	}

	public Config(Scheduler.Cfg cfg) {
		groups = new Group[cfg.groups.length];
		for(int i = 0, len = groups.length; i < len; i++) {
			groups[i] = new Group();
			groups[i].name = cfg.groups[i].name;
			// The agents array is shared with the scheduler config by reference, not copied.
			groups[i].agents = cfg.groups[i].agents;
		}
	}

	public Scheduler.Cfg asSchedulerCfg(Map<String, BehaviourDesc> behaviourDescMap) {
		Scheduler.Cfg cfg = new Scheduler.Cfg();

		cfg.groups = new Scheduler.Cfg.AgentGroup[groups.length];
		for(int i = 0, len = groups.length; i < len; i++) {
			Collection<Agent.Cfg> agents = new ArrayList<>(16);
			// Each behaviour name is looked up in behaviourDescMap; generated agents come first,
			// followed by the group's explicit agents.
			for(Behaviour b : groups[i].behaviours) {
				BehaviourDesc desc = behaviourDescMap.get(b.name);
				agents.addAll(Arrays.asList(desc.generateAgentConfigs(b.params)));
			}
			agents.addAll(Arrays.asList(groups[i].agents));
			cfg.groups[i] = new Scheduler.Cfg.AgentGroup();
			cfg.groups[i].name = groups[i].name;
			cfg.groups[i].agents = agents.toArray(new Agent.Cfg[]{});
		}

		return cfg;
	}
}
