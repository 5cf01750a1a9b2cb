/*
 * Builds an in-memory summary of the machines and contexts stored directly in a project, reading
 * each one through the component database. read walks only the project's top-level members and,
 * depending on each file's root kind, adds a Machine or a Context record keyed by component name.
 * Linked collections keep every record in declaration order. The query methods then resolve names
 * across these records: a machine's abstract machine, the transitive extends closure of a set of
 * contexts, and the union of their constants. A name with no matching component yields null or is
 * simply skipped.
 */
package org.gallavan.texteditor.ui.editor.refactoring;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.gallavan.core.ICarrierSet;
import org.gallavan.core.IConstant;
import org.gallavan.core.IContextRoot;
import org.gallavan.core.IEvent;
import org.gallavan.core.IExtendsContext;
import org.gallavan.core.IMachineRoot;
import org.gallavan.core.IParameter;
import org.gallavan.core.IRefinesMachine;
import org.gallavan.core.IVariable;
import org.rodinp.core.IInternalElement;
import org.rodinp.core.IRodinFile;
import org.rodinp.core.RodinCore;
import org.rodinp.core.RodinDBException;

/**
 * The machines and contexts of a project with the names they declare, as the component database
 * reads them from the saved components.
 */
public final class ProjectStructure {

	public static final class Machine {
		public final String name;
		/** The machine this one refines, or null. */
		final String refines;
		/**
		 * Only variables that have an identifier are listed. Because this is a set, a repeated
		 * identifier appears once.
		 */
		public final Set<String> variables = new LinkedHashSet<String>();
		/** Events by label. */
		public final Map<String, Event> events = new LinkedHashMap<String, Event>();

		Machine(String name, String refines) {
			this.name = name;
			this.refines = refines;
		}
	}

	public static final class Event {
		public final Set<String> parameters = new LinkedHashSet<String>();
	}

	public static final class Context {
		public final String name;
		/** Its constants and carrier sets. */
		public final Set<String> constants = new LinkedHashSet<String>();
		/**
		 * Names of the directly extended contexts. A name may refer to a context that does not
		 * exist in this project.
		 */
		final List<String> extended = new ArrayList<String>();

		Context(String name) {
			this.name = name;
		}
	}

	/**
	 * Keyed by component name. A later component with the same name replaces the earlier record.
	 */
	private final Map<String, Machine> machines = new LinkedHashMap<String, Machine>();
	private final Map<String, Context> contexts = new LinkedHashMap<String, Context>();

	private ProjectStructure() {
	}

	public static ProjectStructure read(IProject project) throws RodinDBException {
		ProjectStructure structure = new ProjectStructure();
		IResource[] members;
		try {
			// The CoreException is wrapped so that callers need to handle only RodinDBException.
			members = project.members();
		} catch (CoreException e) {
			throw new RodinDBException(e);
		}
		for (IResource member : members) {
			// Non-file members, and files for which the database returns no handle, are skipped.
			IRodinFile file = member instanceof IFile ? RodinCore.valueOf((IFile) member) : null;
			if (file == null || !file.exists())
				continue;
			IInternalElement root = file.getRoot();
			if (root instanceof IMachineRoot)
				structure.addMachine((IMachineRoot) root);
			else if (root instanceof IContextRoot)
				structure.addContext((IContextRoot) root);
		}
		return structure;
	}

	private void addMachine(IMachineRoot root) throws RodinDBException {
		String refines = null;
		// If several refines clauses carry a name, the last one wins.
		for (IRefinesMachine clause : root.getRefinesClauses())
			if (clause.hasAbstractMachineName())
				refines = clause.getAbstractMachineName();
		Machine machine = new Machine(root.getComponentName(), refines);
		for (IVariable variable : root.getVariables())
			if (variable.hasIdentifierString())
				machine.variables.add(variable.getIdentifierString());
		for (IEvent event : root.getEvents()) {
			// Unlabelled events are left out. A repeated label replaces the entry stored earlier.
			if (!event.hasLabel())
				continue;
			Event result = new Event();
			for (IParameter parameter : event.getParameters())
				if (parameter.hasIdentifierString())
					result.parameters.add(parameter.getIdentifierString());
			machine.events.put(event.getLabel(), result);
		}
		machines.put(machine.name, machine);
	}

	private void addContext(IContextRoot root) throws RodinDBException {
		Context context = new Context(root.getComponentName());
		for (IConstant constant : root.getConstants())
			if (constant.hasIdentifierString())
				context.constants.add(constant.getIdentifierString());
		// Carrier sets go into the same set as constants, so a set named like a constant adds no
		// second entry.
		for (ICarrierSet set : root.getCarrierSets())
			if (set.hasIdentifierString())
				context.constants.add(set.getIdentifierString());
		for (IExtendsContext clause : root.getExtendsClauses())
			context.extended.add(clause.getAbstractContextRoot().getComponentName());
		contexts.put(context.name, context);
	}

	public Machine getMachine(String name) {
		return machines.get(name);
	}

	/** The machine that the given one refines, or null. */
	public Machine getAbstractMachine(Machine machine) {
		// Null both when the machine refines nothing and when the refined machine is not in this
		// project.
		return machine.refines == null ? null : machines.get(machine.refines);
	}

	public Collection<Context> getContexts() {
		return contexts.values();
	}

	/** The given contexts and all those they extend, directly or not. */
	public Set<String> contextClosure(Collection<String> names) {
		Set<String> result = new LinkedHashSet<String>();
		List<String> todo = new ArrayList<String>(names);
		while (!todo.isEmpty()) {
			String name = todo.remove(0);
			// A name already reached stops a cycle of extends clauses.
			if (!result.add(name))
				continue;
			Context context = contexts.get(name);
			if (context != null)
				todo.addAll(context.extended);
		}
		return result;
	}

	/** The constants and carrier sets of the named contexts. */
	public Set<String> constantsOf(Set<String> names) {
		// Names with no context record contribute nothing to the result.
		Set<String> result = new LinkedHashSet<String>();
		for (String name : names) {
			Context context = contexts.get(name);
			if (context != null)
				result.addAll(context.constants);
		}
		return result;
	}
}
