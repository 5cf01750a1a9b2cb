/*
 * Builds a per-file lookup of Event-B identifiers for editor hovers and navigation, reading a
 * machine or context through the Rodin database. build resolves the file's root and hands it to
 * Builder, which fills plain maps section by section, recording at most one failure, and then
 * wraps them in an immutable HoverIndex. Because Builder.add keeps only the first text per name,
 * the order of the sections decides which declaration wins a clash. Queries check the given
 * event's parameters before the global maps.
 */
package org.gallavan.texteditor.ui.editor.hover;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.gallavan.core.ICarrierSet;
import org.gallavan.core.ICommentedElement;
import org.gallavan.core.IConstant;
import org.gallavan.core.IContextRoot;
import org.gallavan.core.IEvent;
import org.gallavan.core.IEventBRoot;
import org.gallavan.core.IExtendsContext;
import org.gallavan.core.IMachineRoot;
import org.gallavan.core.IParameter;
import org.gallavan.core.IRefinesEvent;
import org.gallavan.core.IRefinesMachine;
import org.gallavan.core.ISCContextRoot;
import org.gallavan.core.ISCEvent;
import org.gallavan.core.ISCMachineRoot;
import org.gallavan.core.ISeesContext;
import org.gallavan.core.IVariable;
import org.gallavan.core.ast.ITypeEnvironment;
import org.gallavan.core.ast.Type;
import org.rodinp.core.IInternalElement;
import org.rodinp.core.IRodinFile;
import org.rodinp.core.RodinCore;

/**
 * The searchable contents of one Event-B file, built on top of the Rodin
 * database: it maps identifiers to descriptions (for hovering) and to
 * declarations (for navigation), with abstract machines, seen or extended
 * contexts and event parameters resolved.
 *
 * Every extraction step is wrapped individually: if the Rodin database cannot
 * be read, whatever was gathered is returned together with the problem.
 */
public final class HoverIndex {

	/**
	 * Where a declaration is located. {@code event} is the enclosing event for
	 * event parameters and {@code null} otherwise.
	 */
	public static final class Declaration {

		public enum Kind {
			VARIABLE, CONSTANT, CARRIER_SET, PARAMETER, EVENT, MACHINE, CONTEXT
		}

		public final Kind kind;
		public final String name;
		public final IFile file;
		public final String event;

		public Declaration(Kind kind, String name, IFile file, String event) {
			this.kind = kind;
			this.name = name;
			this.file = file;
			this.event = event;
		}
	}

	/**
	 * Built through failed(null), so getProblem returns null and every query returns null from the
	 * empty immutable maps.
	 */
	public static final HoverIndex EMPTY = failed(null);

	private final Map<String, String> entries;
	/**
	 * Keyed by event label, then by parameter name; parameterDeclarations has the same shape.
	 */
	private final Map<String, Map<String, String>> parameters;
	private final Map<String, Declaration> declarations;
	private final Map<String, Map<String, Declaration>> parameterDeclarations;
	/**
	 * Keyed by event label, holding only events of the directly refined machine.
	 */
	private final Map<String, Declaration> abstractEvents;
	private final Throwable problem;

	private HoverIndex(Map<String, String> entries,
			Map<String, Map<String, String>> parameters,
			Map<String, Declaration> declarations,
			Map<String, Map<String, Declaration>> parameterDeclarations,
			Map<String, Declaration> abstractEvents, Throwable problem) {
		this.entries = entries;
		this.parameters = parameters;
		this.declarations = declarations;
		this.parameterDeclarations = parameterDeclarations;
		this.abstractEvents = abstractEvents;
		this.problem = problem;
	}

	/**
	 * The problem encountered while building, or null if reading the Rodin
	 * database went through entirely.
	 */
	public Throwable getProblem() {
		return problem;
	}

	static HoverIndex failed(Throwable problem) {
		return new HoverIndex(Collections.<String, String> emptyMap(), Collections
				.<String, Map<String, String>> emptyMap(), Collections
				.<String, Declaration> emptyMap(), Collections
				.<String, Map<String, Declaration>> emptyMap(), Collections
				.<String, Declaration> emptyMap(), problem);
	}

	/**
	 * The description of the word, with parameters of the given event taking
	 * precedence over the other identifiers, or null.
	 */
	public String lookup(String word, String event) {
		// Example: if event inc has a parameter x and the machine has a variable x, lookup("x",
		// "inc") yields the parameter text while lookup("x", null) yields the variable text.
		if (event != null) {
			Map<String, String> parameters = this.parameters.get(event);
			if (parameters != null && parameters.containsKey(word))
				return parameters.get(word);
		}
		return entries.get(word);
	}

	/**
	 * Where the word is declared, with the same precedence as
	 * {@link #lookup}, or null.
	 */
	public Declaration findDeclaration(String word, String event) {
		if (event != null) {
			Map<String, Declaration> parameters = parameterDeclarations
					.get(event);
			if (parameters != null && parameters.containsKey(word))
				return parameters.get(word);
		}
		return declarations.get(word);
	}

	/**
	 * The declaration of the abstract event with the given label, or null.
	 */
	public Declaration findAbstractEvent(String label) {
		return abstractEvents.get(label);
	}

	/**
	 * Builds the index of an Event-B file, or {@link #EMPTY} when the file is
	 * not an existing Rodin file.
	 */
	public static HoverIndex build(IFile file) throws CoreException {
		// valueOf yields null for files that are not Rodin files, which is treated like a missing
		// file.
		IRodinFile rodinFile = RodinCore.valueOf(file);
		if (rodinFile == null || !rodinFile.exists())
			return EMPTY;
		IInternalElement root = rodinFile.getRoot();
		Builder builder = new Builder();
		// A root that is neither a machine nor a context leaves all maps empty and the problem
		// null.
		if (root instanceof IMachineRoot)
			builder.addMachine((IMachineRoot) root);
		else if (root instanceof IContextRoot)
			builder.addContext((IContextRoot) root);
		// The builder's mutable maps are handed over directly; the builder is local, so nothing
		// changes them afterwards.
		return new HoverIndex(builder.entries, builder.parameters,
				builder.declarations, builder.parameterDeclarations,
				builder.abstractEvents, builder.problem);
	}

	static final class Builder {
		final Map<String, String> entries = new HashMap<String, String>();
		final Map<String, Map<String, String>> parameters = new HashMap<String, Map<String, String>>();
		final Map<String, Declaration> declarations = new HashMap<String, Declaration>();
		final Map<String, Map<String, Declaration>> parameterDeclarations = new HashMap<String, Map<String, Declaration>>();
		final Map<String, Declaration> abstractEvents = new HashMap<String, Declaration>();
		/**
		 * Type environment of the statically checked root, set by readTypes before any other
		 * section runs because appendType and addEvent consult it; it stays null when the checked
		 * root does not exist or cannot be read, and then no type lines are written.
		 */
		ITypeEnvironment types;
		/**
		 * Only the first failure is kept; later ones are dropped.
		 */
		Throwable problem;

		private Builder() {
		}

		interface Section {
			void read() throws Exception;
		}

		/**
		 * A failing section keeps whatever it added before the failure and does not stop the
		 * sections after it.
		 */
		private void section(Section section) {
			try {
				section.read();
			} catch (Exception e) {
				if (problem == null)
					problem = e;
			} catch (LinkageError e) {
				if (problem == null)
					problem = e;
			}
		}

		private void readTypes(final IEventBRoot root) {
			section(new Section() {
				public void read() throws Exception {
					if (root instanceof IMachineRoot) {
						ISCMachineRoot sc = root.getSCMachineRoot();
						if (sc.exists())
							types = sc.getTypeEnvironment();
					} else {
						ISCContextRoot sc = root.getSCContextRoot();
						if (sc.exists())
							types = sc.getTypeEnvironment();
					}
				}
			});
		}

		/**
		 * Section order gives precedence under add: own and abstract variables, then constants and
		 * carrier sets of seen contexts, then this machine's events, then events of the refined
		 * machine, then machine and context names. So a concrete event hides an abstract one with
		 * the same label in entries, while abstractEvents still records the abstract one.
		 */
		void addMachine(final IMachineRoot machine) {
			readTypes(machine);
			// Filled by the next section; if it fails, the list stays empty and the later sections
			// behave as if nothing were refined.
			final List<IMachineRoot> abstractMachines = new ArrayList<IMachineRoot>();
			section(new Section() {
				public void read() throws Exception {
					abstractMachines.addAll(abstractMachines(machine));
				}
			});
			section(new Section() {
				public void read() throws Exception {
					addVariables(machine, abstractMachines);
				}
			});
			// Holds only the directly seen contexts; the closure of extended contexts is used for
			// their contents but not for the context-name entries below.
			final List<IContextRoot> seen = new ArrayList<IContextRoot>();
			section(new Section() {
				public void read() throws Exception {
					for (ISeesContext sees : machine.getSeesClauses()) {
						IContextRoot context = sees.getSeenContextRoot();
						if (context != null && context.exists())
							seen.add(context);
					}
					addContextContents(closure(seen));
				}
			});
			section(new Section() {
				public void read() throws Exception {
					ISCMachineRoot scMachine = machine.getSCMachineRoot();
					for (IEvent event : machine.getEvents())
						addEvent(machine, scMachine, event, abstractMachines);
				}
			});
			section(new Section() {
				public void read() throws Exception {
					// events of the directly refined machine
					if (abstractMachines.isEmpty())
						return;
					// Index 0 is the directly refined machine because abstractMachines lists the
					// closest first.
					IMachineRoot abstractMachine = abstractMachines.get(0);
					for (IEvent event : abstractMachine.getEvents()) {
						if (event.hasLabel()) {
							Declaration declaration = new Declaration(
									Declaration.Kind.EVENT, event.getLabel(),
									fileOf(abstractMachine), null);
							// Unlike add, put overwrites, so of several abstract events with one
							// label the last is kept.
							abstractEvents.put(event.getLabel(), declaration);
							add(event.getLabel(),
									withComment("event " + event.getLabel()
											+ "\nof abstract machine "
											+ abstractMachine
													.getComponentName(), event),
									declaration);
						}
					}
				}
			});
			section(new Section() {
				public void read() throws Exception {
					for (IRefinesMachine refines : machine
							.getRefinesClauses()) {
						if (refines.hasAbstractMachineName()) {
							// The root may be null; withComment then adds no comment and fileOf
							// returns null.
							IMachineRoot root = refines
									.getAbstractMachineRoot();
							add(refines.getAbstractMachineName(),
									withComment("machine "
											+ refines
													.getAbstractMachineName()
											+ "\nrefined by this machine", root),
									new Declaration(Declaration.Kind.MACHINE,
											refines.getAbstractMachineName(),
											fileOf(root), null));
						}
					}
					for (IContextRoot context : seen) {
						add(context.getComponentName(), withComment(
								"context " + context.getComponentName()
										+ "\nseen by this machine", context),
								new Declaration(Declaration.Kind.CONTEXT,
										context.getComponentName(),
										fileOf(context), null));
					}
				}
			});
		}

		/**
		 * The machine's own variables come first; variables of the abstract
		 * machines are added only when they are not redeclared.
		 */
		final void addVariables(IMachineRoot machine,
				List<IMachineRoot> abstractMachines) throws CoreException {
			// Own variables are added before abstract ones so a redeclared name shows the concrete
			// machine, with the note about the abstract machine appended.
			String machineName = machine.getComponentName();
			Set<String> ownVariables = new LinkedHashSet<String>();
			for (IVariable variable : machine.getVariables()) {
				if (variable.hasIdentifierString()) {
					String name = variable.getIdentifierString();
					ownVariables.add(name);
					StringBuilder text = new StringBuilder("variable ")
							.append(name).append("\ndeclared in machine ")
							.append(machineName);
					ICommentedElement commented = variable;
					IVariable abstractVariable = findVariable(abstractMachines,
							name);
					if (abstractVariable != null) {
						text.append(" (also in abstract machine ").append(
								componentName(abstractVariable)).append(')');
						// A missing or blank concrete comment falls back to the comment of the
						// closest abstract declaration found by findVariable.
						if (!hasComment(variable))
							commented = abstractVariable;
					}
					appendType(text, name);
					appendComment(text, commented);
					add(name, text.toString(), new Declaration(
							Declaration.Kind.VARIABLE, name, fileOf(machine),
							null));
				}
			}
			// Abstract machines are scanned closest first, so a name declared in several of them
			// takes the text of the closest.
			for (IMachineRoot abstractMachine : abstractMachines) {
				for (IVariable variable : abstractMachine.getVariables()) {
					if (variable.hasIdentifierString()) {
						String name = variable.getIdentifierString();
						if (!ownVariables.contains(name)) {
							StringBuilder text = new StringBuilder(
									"variable ").append(name).append(
									"\ndeclared in abstract machine ").append(
									abstractMachine.getComponentName()).append(
									" (not redeclared in ").append(
									machineName).append(')');
							appendType(text, name);
							appendComment(text, variable);
							add(name, text.toString(), new Declaration(
									Declaration.Kind.VARIABLE, name,
									fileOf(abstractMachine), null));
						}
					}
				}
			}
		}

		void addContext(final IContextRoot context) {
			readTypes(context);
			section(new Section() {
				public void read() throws Exception {
					List<IContextRoot> contexts = new ArrayList<IContextRoot>();
					contexts.add(context);
					// The context itself comes first in the closure, so its own constants and sets
					// win name clashes over extended ones.
					List<IContextRoot> all = closure(contexts);
					addContextContents(all);
					for (IContextRoot extended : all) {
						// Identity comparison works because closure returns the very objects it
						// was given.
						if (extended != context)
							add(extended.getComponentName(), withComment(
									"context " + extended.getComponentName()
											+ "\nextended by this context",
									extended), new Declaration(
									Declaration.Kind.CONTEXT, extended
											.getComponentName(),
									fileOf(extended), null));
					}
				}
			});
		}

		final void addEvent(IMachineRoot machine, ISCMachineRoot scMachine,
				IEvent event, List<IMachineRoot> abstractMachines)
				throws CoreException {
			if (!event.hasLabel())
				return;
			String label = event.getLabel();
			// Event types extend the machine's type environment, so they are looked up only when
			// types was read; a read failure here is recorded locally so the parameters are still
			// indexed, just without type lines.
			ITypeEnvironment eventTypes = null;
			try {
				if (types != null && scMachine.exists()) {
					for (ISCEvent scEvent : scMachine.getSCEvents()) {
						if (label.equals(scEvent.getLabel())) {
							eventTypes = scEvent.getTypeEnvironment(this.types);
							break;
						}
					}
				}
			} catch (CoreException e) {
				if (problem == null)
					problem = e;
			}
			Map<String, String> eventParameters = new HashMap<String, String>();
			Map<String, Declaration> eventParameterDeclarations = new HashMap<String, Declaration>();
			for (IParameter parameter : event.getParameters()) {
				if (parameter.hasIdentifierString()) {
					String name = parameter.getIdentifierString();
					StringBuilder text = new StringBuilder("parameter ")
							.append(name).append("\nof event ").append(label);
					if (eventTypes != null) {
						Type type = eventTypes.getType(name);
						if (type != null)
							text.append("\ntype: ").append(type);
					}
					appendComment(text, parameter);
					eventParameters.put(name, text.toString());
					eventParameterDeclarations.put(name, new Declaration(
							Declaration.Kind.PARAMETER, name, fileOf(machine),
							label));
				}
			}
			// These maps replace any earlier ones for the same label, while add below keeps the
			// first event text.
			parameters.put(label, eventParameters);
			parameterDeclarations.put(label, eventParameterDeclarations);
			StringBuilder text = new StringBuilder("event ").append(label)
					.append("\nof machine ").append(machine.getComponentName());
			ICommentedElement commented = event;
			// Each refines clause adds a line; when the event has no non-blank comment of its own,
			// the comment of the last matching abstract event in the directly refined machine is
			// shown.
			for (IRefinesEvent refines : event.getRefinesClauses()) {
				if (refines.hasAbstractEventLabel()) {
					String abstractLabel = refines.getAbstractEventLabel();
					text.append("\nrefines ").append(abstractLabel);
					if (!abstractMachines.isEmpty()) {
						text.append(" of machine ").append(
								abstractMachines.get(0).getComponentName());
						IEvent abstractEvent = findEvent(abstractMachines
								.get(0), abstractLabel);
						if (!hasComment(event) && abstractEvent != null)
							commented = abstractEvent;
					}
				}
			}
			appendComment(text, commented);
			add(label, text.toString(), new Declaration(Declaration.Kind.EVENT,
					label, fileOf(machine), null));
		}

		/**
		 * Constants and carrier sets of the given contexts, in the order
		 * given (later duplicates are ignored).
		 */
		final void addContextContents(List<IContextRoot> contexts)
				throws CoreException {
			for (IContextRoot context : contexts) {
				for (IConstant constant : context.getConstants()) {
					if (constant.hasIdentifierString())
						addDeclaration(Declaration.Kind.CONSTANT, constant
								.getIdentifierString(), context, constant);
				}
				for (ICarrierSet set : context.getCarrierSets()) {
					if (set.hasIdentifierString())
						addDeclaration(Declaration.Kind.CARRIER_SET, set
								.getIdentifierString(), context, set);
				}
			}
		}

		private void addDeclaration(Declaration.Kind kind, String name,
				IContextRoot context, ICommentedElement element)
				throws CoreException {
			// Example: constant c in context C0 gives "constant c", a newline and "declared in
			// context C0", followed by any type line and comment.
			StringBuilder text = new StringBuilder(
					kind == Declaration.Kind.CONSTANT ? "constant"
							: "carrier set").append(' ').append(name).append(
					"\ndeclared in context ").append(
					context.getComponentName());
			appendType(text, name);
			appendComment(text, element);
			add(name, text.toString(), new Declaration(kind, name,
					fileOf(context), null));
		}

		/**
		 * Only the first declaration of a name is kept.
		 */
		final void add(String name, String text, Declaration declaration) {
			// Null names are skipped; entries and declarations are written together, so they
			// always share the same keys.
			if (name != null && !entries.containsKey(name)) {
				entries.put(name, text);
				declarations.put(name, declaration);
			}
		}

		/**
		 * Returns null for a null element or when the element's resource is not a file.
		 */
		static IFile fileOf(IInternalElement element) {
			if (element == null || element.getRodinFile() == null)
				return null;
			IResource resource = element.getRodinFile().getResource();
			return resource instanceof IFile ? (IFile) resource : null;
		}

		private void appendType(StringBuilder text, String name) {
			if (types != null) {
				Type type = types.getType(name);
				if (type != null)
					text.append("\ntype: ").append(type);
			}
		}

		/**
		 * Closest first, without repetitions or cycles.
		 */
		static List<IMachineRoot> abstractMachines(IMachineRoot machine)
				throws CoreException {
			// Example: M2 refines M1, which refines M0, gives [M1, M0]. Seeding visited with the
			// machine's own name stops a chain that loops back. With several refines clauses in
			// one machine, all accepted roots are listed and the walk continues from the last one.
			List<IMachineRoot> result = new ArrayList<IMachineRoot>();
			Set<String> visited = new LinkedHashSet<String>();
			visited.add(machine.getComponentName());
			IMachineRoot current = machine;
			while (current != null) {
				IMachineRoot next = null;
				for (IRefinesMachine refines : current.getRefinesClauses()) {
					IMachineRoot root = refines.getAbstractMachineRoot();
					if (root != null && root.exists()
							&& visited.add(root.getComponentName())) {
						result.add(root);
						next = root;
					}
				}
				current = next;
			}
			return result;
		}

		/**
		 * The given contexts first (in order), then the contexts they extend
		 * and so on, without repetitions or cycles.
		 */
		static List<IContextRoot> closure(List<IContextRoot> start)
				throws CoreException {
			// Breadth-first through a queue. Example: C2 extends C1 and C0, and C1 extends C0,
			// gives [C2, C1, C0], since the second visit of C0 is skipped by component name.
			List<IContextRoot> result = new ArrayList<IContextRoot>();
			Set<String> visited = new LinkedHashSet<String>();
			List<IContextRoot> todo = new ArrayList<IContextRoot>(start);
			while (!todo.isEmpty()) {
				IContextRoot context = todo.remove(0);
				if (!visited.add(context.getComponentName()))
					continue;
				result.add(context);
				for (IExtendsContext extendsClause : context
						.getExtendsClauses()) {
					IContextRoot root = extendsClause.getAbstractContextRoot();
					if (root != null && root.exists())
						todo.add(root);
				}
			}
			return result;
		}

		/**
		 * The first declaration of the identifier in the given machines
		 * themselves (not in seen contexts).
		 */
		private static IVariable findVariable(
				List<IMachineRoot> machines, String name) throws CoreException {
			for (IMachineRoot machine : machines) {
				for (IVariable variable : machine.getVariables()) {
					if (variable.hasIdentifierString()
							&& name.equals(variable.getIdentifierString()))
						return variable;
				}
			}
			return null;
		}

		private static IEvent findEvent(IMachineRoot machine, String label)
				throws CoreException {
			for (IEvent event : machine.getEvents()) {
				if (event.hasLabel() && label.equals(event.getLabel()))
					return event;
			}
			return null;
		}

		private static String componentName(IInternalElement element) {
			// The cast requires the element to sit inside an Event-B root.
			return ((IEventBRoot) element.getRoot()).getComponentName();
		}

		private static boolean hasComment(ICommentedElement element)
				throws CoreException {
			// A comment consisting only of whitespace counts as no comment.
			return element != null && element.hasComment()
					&& element.getComment().trim().length() > 0;
		}

		static String withComment(String text, ICommentedElement element)
				throws CoreException {
			StringBuilder result = new StringBuilder(text);
			appendComment(result, element);
			return result.toString();
		}

		private static void appendComment(StringBuilder text,
				ICommentedElement element) throws CoreException {
			// The trimmed comment is separated from the heading lines by a blank line; elements
			// that do not exist contribute nothing.
			if (element != null && element.exists() && hasComment(element))
				text.append("\n\n").append(element.getComment().trim());
		}
	}

}
