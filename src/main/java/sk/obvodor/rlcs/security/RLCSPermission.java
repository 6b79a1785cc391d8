/*
 * Named permission for the program's own checks, with a static registry of shared instances looked
 * up by name.
 */
package sk.obvodor.rlcs.security;

import java.security.BasicPermission;
import java.util.HashMap;
import java.util.Map;

public class RLCSPermission extends BasicPermission {
	public RLCSPermission(String name) {
		super(name);
	}

	public RLCSPermission(String name, String action) {
		super(name, action);
	}

	private static Map<String, RLCSPermission> instances = new HashMap<String, RLCSPermission>();

	static {
		instances.put("subThread", new RLCSPermission("subThread"));
	}

	/**
	 * Returns null for any unregistered name; only subThread is registered.
	 */
	public static RLCSPermission getInstance(String name) {
		return instances.get(name);
	}
}
