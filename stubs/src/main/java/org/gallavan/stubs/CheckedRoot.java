// Stand-in for the proof platform: the static checker's output for a machine (.bcm) or a context
// (.bcc), written by hand: one "identifier type" per line; after a line "event LABEL", the lines
// give that event's parameter types.
package org.gallavan.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.gallavan.core.ISCContextRoot;
import org.gallavan.core.ISCEvent;
import org.gallavan.core.ISCMachineRoot;
import org.gallavan.core.ast.ITypeEnvironment;
import org.gallavan.core.ast.Type;
import org.rodinp.core.RodinDBException;

public final class CheckedRoot extends Handle implements ISCMachineRoot, ISCContextRoot {

	/** The types of one scope, falling back to an enclosing one. */
	private static final class TypeEnvironment implements ITypeEnvironment {
		final Map<String, Type> types = new HashMap<String, Type>();
		final ITypeEnvironment enclosing;

		TypeEnvironment(ITypeEnvironment enclosing) {
			this.enclosing = enclosing;
		}

		public Type getType(String name) {
			Type type = types.get(name);
			return type == null && enclosing != null ? enclosing.getType(name) : type;
		}
	}

	private static final class CheckedEvent implements ISCEvent {
		final String label;
		final Map<String, Type> parameterTypes = new HashMap<String, Type>();

		CheckedEvent(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public ITypeEnvironment getTypeEnvironment(ITypeEnvironment machineEnvironment) {
			TypeEnvironment result = new TypeEnvironment(machineEnvironment);
			result.types.putAll(parameterTypes);
			return result;
		}
	}

	CheckedRoot(IFile file) {
		super(file, "", baseName(file));
	}

	/**
	 * Reads the file anew: the component's types go into the environment, and the events with
	 * their parameter types are returned.
	 */
	private List<CheckedEvent> read(TypeEnvironment environment) throws RodinDBException {
		List<CheckedEvent> events = new ArrayList<CheckedEvent>();
		Map<String, Type> scope = environment.types;
		for (String line : text().split("\r?\n")) {
			String[] parts = line.trim().split("\\s+", 2);
			if (parts.length < 2)
				continue;
			if ("event".equals(parts[0])) {
				CheckedEvent event = new CheckedEvent(parts[1].trim());
				events.add(event);
				scope = event.parameterTypes;
			} else {
				scope.put(parts[0], new Type(parts[1].trim()));
			}
		}
		return events;
	}

	public ITypeEnvironment getTypeEnvironment() throws RodinDBException {
		TypeEnvironment environment = new TypeEnvironment(null);
		read(environment);
		return environment;
	}

	public ISCEvent[] getSCEvents() throws RodinDBException {
		return read(new TypeEnvironment(null)).toArray(new ISCEvent[0]);
	}
}
