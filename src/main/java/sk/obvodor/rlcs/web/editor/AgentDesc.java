package sk.obvodor.rlcs.web.editor;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import sk.obvodor.rlcs.agentspace.Agent;

/**
 * Editor description of one agent configuration class. The public fields are filled from data; the
 * transient lookups are built by init, which must run before any other method.
 */
public class AgentDesc implements Editor.ItemInfo {
	public String configClassName, displayName;
	public String description = "";
	public FieldDesc[] fields = new FieldDesc[0];
	
	private static final String STD_AGENT_PREFIX = "sk.obvodor.rlcs.agents.";
	private static final String STD_AGENT_SUFFIX = "$Cfg";
	
	public static class FieldDesc {
		public String name;
		public String description;
		public String blockType;
		public String blockAccess;
	}
	
	private transient Class configClass;
	private transient Map<String, FieldDesc> fieldsMap = new HashMap<>();
	private transient Map<String, AgentDesc> descMap; // mapuje classname : AgentDesc
	
	void init(Map<String, AgentDesc> map) {
		descMap = map;
		
		if(displayName == null) {
			// A missing display name is derived from the class name by dropping the standard
			// package prefix and the "$Cfg" suffix, e.g. "sk.obvodor.rlcs.agents.Foo$Cfg" becomes
			// "Foo". Names without them are kept whole.
			int prefixLen = configClassName.startsWith(STD_AGENT_PREFIX) ? STD_AGENT_PREFIX.length() : 0;
			int suffixLen = configClassName.endsWith(STD_AGENT_SUFFIX) ? STD_AGENT_SUFFIX.length() : 0;
			displayName = configClassName.substring(prefixLen, configClassName.length() - suffixLen);
		}
		
		try {
			// If loading fails, configClass stays null: allowAdd then returns false and getField
			// skips its reflective lookup.
			configClass = Class.forName(configClassName);
		} catch (Exception e) {
			System.err.println("class '" + configClassName + "' not found");
		}

		for(FieldDesc f : fields)
			fieldsMap.put(f.name, f);
	}

	/**
	 * Explicitly described fields win. Otherwise a public field inherited from a parent config
	 * class is looked up in that class's AgentDesc. A field declared in this class but not
	 * described yields null after an error message.
	 */
	public FieldDesc getField(String fieldName) {
		FieldDesc f = fieldsMap.get(fieldName);
		if(f != null)
			return f;
		
		if(configClass != null) {
			try {
				java.lang.reflect.Field field = configClass.getField(fieldName);
				Class<?> fieldClass = field.getDeclaringClass();
				
				// field declared in parent class
				if(!fieldClass.equals(configClass)) {
					// descMap is keyed by Class.getName, so nested config classes appear with '$',
					// e.g. "...Foo$Cfg".
					AgentDesc parentAgentDesc = descMap.get(fieldClass.getName());
					return parentAgentDesc == null ? null : parentAgentDesc.getField(fieldName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.err.printf("field '%s' not found for class '%s'\n", fieldName, configClassName);			
		}
		
		return null;
	}
	
	/**
	 * Creates a new agent configuration instance of this AgentDesc's class.
	 * Public non-final, non-static, non-primitive fields without the NoDefault annotation
	 * that hold their default values are cleared <u>to null</u>.
	 * 
	 * @return new configuration
	 */
	public Agent.Cfg createEmptyCfg() {
		return createCfg(false);
	}

	/**
	 * Creates a new agent configuration instance of this AgentDesc's class.
	 * Fields keep the values given by the default empty c'tor, except non-primitive fields
	 * annotated with NoDefault, which are cleared to null.
	 * 
	 * @return new configuration
	 */
	public Agent.Cfg getDefaultCfg() {
		return createCfg(true);
	}
	
	/**
	 * With true, only NoDefault fields holding their default are cleared; with false, only the
	 * fields without NoDefault.
	 */
	private Agent.Cfg createCfg(boolean initializeToDefaults) {
		try {
			Agent.Cfg newCfg = (Agent.Cfg) configClass.newInstance();
			clearDefaults(newCfg, initializeToDefaults);
			return newCfg;
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Fills every null public, non-static, non-final field from getDefaultCfg. Fields holding a
	 * value, including all primitives, are left as they are.
	 */
	public void setDefaults(Agent.Cfg cfg) {
		if(!configClass.isInstance(cfg))
			throw new IllegalArgumentException("Passed config is not of class " + configClass.getName());
		
		Agent.Cfg defaultCfg = getDefaultCfg();
		
		for(java.lang.reflect.Field f : configClass.getFields()) {
			int mod = f.getModifiers();
			if(Modifier.isStatic(mod) || Modifier.isFinal(mod))
				continue;
			
			try {
				if(f.get(cfg) == null)
					f.set(cfg, f.get(defaultCfg));
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public void clearDefaults(Agent.Cfg cfg) {
		clearDefaults(cfg, false);
	}
	
	/**
	 * A fresh instance provides the reference defaults. A field is nulled only when its value
	 * equals that default, so values the user changed survive.
	 */
	private void clearDefaults(Agent.Cfg cfg, boolean onlyNonNullFields) {
		if(!configClass.isInstance(cfg))
			throw new IllegalArgumentException("Passed config is not of class " + configClass.getName());
		
		try {
			Object defaultConfig = configClass.newInstance();
			
			for(java.lang.reflect.Field f : configClass.getFields()) {
				// primitive fields can't be cleared to null
				if(f.getType().isPrimitive())
					continue;
				
				int mod = f.getModifiers();
				if(Modifier.isStatic(mod) || Modifier.isFinal(mod))
					continue;
				
				// The flag picks exactly one of the two sets: annotated fields when true,
				// unannotated fields when false.
				if(f.isAnnotationPresent(Agent.Cfg.NoDefault.class) != onlyNonNullFields)
					continue;
				
				Object value = f.get(cfg);
				Object defaultValue = f.get(defaultConfig);
				if(value != null && value.equals(defaultValue))
					f.set(cfg, null);
			}
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public boolean allowAdd() {
		return configClass != null && !configClass.isAnnotationPresent(Agent.Hidden.class);
	}
}
