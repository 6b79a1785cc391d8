/*
 * Describes a behaviour as an XML template of agent configurations with %name% placeholders and
 * turns it into concrete Agent.Cfg arrays. init must run first: it marks the agents element as an
 * Agent$Cfg array, serialises it once to a string with X2O and indexes the parameter descriptions
 * by name. generateAgentConfigs walks the placeholders with ParamIterator, splices in escaped
 * supplied values or declared defaults, and maps the resulting XML back to objects; getParamNames
 * uses the same scan to list placeholder names.
 */
package sk.obvodor.rlcs.web.editor;

import com.microstepmis.xplatform.X2O;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

import sk.obvodor.rlcs.agentspace.Agent;

public class BehaviourDesc implements Editor.ItemInfo {
	public String name;
	public String description;
	public Element agents;
	public ParamDesc[] params = new ParamDesc[0];
	
	public static class ParamDesc {
		public String name;
		public String type;
		public String description;
		public Object def;
		public boolean required = true;
	}

	private transient String xmlAgentsStr;
	private transient Map<String, ParamDesc> paramDescMap = new HashMap<>();

	public void init() {
		// Sets the element's type for X2O; the cast to Agent.Cfg[] in generateAgentConfigs relies
		// on the parsed template carrying this class.
		agents.setAttribute("xclass", "sk.obvodor.rlcs.agentspace.Agent$Cfg[]");
		try {
			xmlAgentsStr = X2O.mapToXML(agents);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		for(ParamDesc p : params)
			paramDescMap.put(p.name, p);
	}

	public ParamDesc getParamDesc(String paramName) {
		ParamDesc param = paramDescMap.get(paramName);
		if(param == null)
			throw new RuntimeException("Unknown parameter: '" + paramName + "'");
		return param;
	}

	public Collection<String> getParamNames() {
		Collection<String> names = new HashSet<>();
		// Empty %% pairs are skipped here, so only real placeholder names are collected, each once
		// because the set drops repeats.
		for(ParamSubStr param : new ParamIterator(xmlAgentsStr, false))
			names.add(param.name);
		return names;
	}
	
	public Agent.Cfg[] generateAgentConfigs(Map<String, Object> params) {
		StringBuilder builder = new StringBuilder();
		
		// end is the index just past the last consumed placeholder, and text between placeholders
		// is copied verbatim. For "a%x%b" with x=5: "a" is appended, end becomes 4, "5" is
		// appended, and the tail "b" is added after the loop, giving "a5b".
		int end = 0;
		for(ParamSubStr param : new ParamIterator(xmlAgentsStr, true)) {
			builder.append(xmlAgentsStr, end, param.start);
			end = param.end + 1;
			
			if(param.name.isEmpty()) { // %% becomes a single %
				builder.append('%');
				continue;
			}
			
			Object paramVal = params.get(param.name);
			// A missing or null supplied value falls back to the declared default; a name with no
			// ParamDesc is an error, while a null default replaces the placeholder with nothing.
			if(paramVal == null) {
				ParamDesc paramDescr = paramDescMap.get(param.name);
				if(paramDescr == null)
					throw new IllegalStateException("Undefined parameter '" + param.name + "'");
				paramVal = paramDescr.def;
			}
			// Values are escaped because they are spliced into raw XML text before it is parsed.
			if(paramVal != null)
				appendEscaped(builder, String.valueOf(paramVal));
		}
		
		if(end < xmlAgentsStr.length())
			builder.append(xmlAgentsStr, end, xmlAgentsStr.length());

		try {
			return (Agent.Cfg[]) X2O.mapFromXML(builder.toString());
		} catch (Exception e) {
			System.err.println(builder);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Replaces the five XML special characters with entities, so a value such as a<b cannot break
	 * the markup.
	 */
	private static void appendEscaped(StringBuilder builder, String value) {
		for(int i = 0, len = value.length(); i < len; i++) {
			char ch = value.charAt(i);
			switch(ch) {
				case '&': builder.append("&amp;"); break;
				case '<': builder.append("&lt;"); break;
				case '>': builder.append("&gt;"); break;
				case '"': builder.append("&quot;"); break;
				case '\'': builder.append("&apos;"); break;
				default: builder.append(ch);
			}
		}
	}
	
	private static class ParamSubStr {
		private String name;
		private int start;
		private int end;
	}
	
	/**
	 * Acts as its own Iterable so it works in a for-each loop, but each instance supports only one
	 * pass, so callers build a new one per loop. The first match is found eagerly in the
	 * constructor, and hasNext only checks whether one is pending.
	 */
	private static class ParamIterator implements Iterator<ParamSubStr>, Iterable<ParamSubStr> {
		private String source;
		private boolean includeEmpty;
		private ParamSubStr param;
		
		public ParamIterator(String source, boolean includeEmpty) {
			this.source = source;
			this.includeEmpty = includeEmpty;
			this.param = findNext(0);
		}
		
		@Override
		public Iterator<ParamSubStr> iterator() {
			return this;
		}

		@Override
		public ParamSubStr next() {
			ParamSubStr result = param;
			param = findNext(param.end + 1);
			return result;
		}
		
		@Override
		public boolean hasNext() { 
			return param != null;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Looks for the next pair of % signs from the given index; the text between them may hold
		 * only letters, digits or underscores. With includeEmpty false, %% is skipped and the
		 * search resumes after it. A lone % without a partner throws.
		 */
		private ParamSubStr findNext(int from) {
			ParamSubStr param = new ParamSubStr();
			while(true) {
				param.start = source.indexOf('%', from);
				if(param.start == -1)
					return null;
				param.end = source.indexOf('%', param.start + 1);
				if(param.end == -1)
					throw new IllegalArgumentException("Unmatched % character at position " + param.start);
				if(param.end <= param.start + 1 && !includeEmpty) {
					from = param.end + 1;
					continue;
				}
				break;
			}
			
			for(int i = param.start + 1; i < param.end; i++)
				if(!isCharOk(source.charAt(i)))
					throw new IllegalArgumentException("Invalid character in parameter name at position " + i);
			
			param.name = source.substring(param.start + 1, param.end);
			return param;
		}
		
		private static boolean isCharOk(char ch) {
			if(Character.isLetter(ch))
				return true;
			if(Character.isDigit(ch))
				return true;
			return ch == '_';
		}
	}

	@Override
	public String getDisplayName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean allowAdd() {
		return true;
	}
}
