/*
 * Plans the rename of an Event-B variable, constant or carrier set, event parameter or event. It
 * works from the token under the cursor and from the refinement and context links held by a
 * ProjectStructure. resolve decides what the token names and calls one static factory, which
 * builds an instance and walks the refinement or context graph with a plan method. Along the way
 * it records, per file, the Rules that find tokens to rewrite and the names already in use there.
 * The caller then checks a new name with validate and asks computeEdits for the token offsets of
 * each affected file.
 */
package org.gallavan.texteditor.ui.editor.refactoring;

import static org.gallavan.texteditor.ui.editor.refactoring.EventBTokens.unprimed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.gallavan.core.ast.FormulaFactory;
import org.gallavan.texteditor.ui.editor.refactoring.EventBTokens.EventBlock;
import org.gallavan.texteditor.ui.editor.refactoring.EventBTokens.Kind;
import org.gallavan.texteditor.ui.editor.refactoring.EventBTokens.Token;
import org.gallavan.texteditor.ui.editor.refactoring.ProjectStructure.Context;
import org.gallavan.texteditor.ui.editor.refactoring.ProjectStructure.Event;
import org.gallavan.texteditor.ui.editor.refactoring.ProjectStructure.Machine;
import org.gallavan.texttools.Constants;

/**
 * Renaming of Event-B variables, constants, carrier sets, event parameters and
 * events. The affected components and the token offsets to edit are planned
 * from the {@link ProjectStructure} of the saved components.
 */
public final class RenameRefactoring {

	/**
	 * Kind of element being renamed; description is the phrase used for it in messages.
	 */
	public enum Target {
		VARIABLE("variable"), CONSTANT("constant or carrier set"), PARAMETER(
				"parameter"), EVENT("event");

		public final String description;

		Target(String description) {
			this.description = description;
		}
	}

	public static final class RenameException extends Exception {
		private static final long serialVersionUID = 1L;

		public RenameException(String message) {
			super(message);
		}
	}

	/**
	 * A letter or underscore followed by letters, digits or underscores; validate uses it only for
	 * event names, while other targets go through the formula factory.
	 */
	private static final Pattern LABEL_PATTERN = Pattern
			.compile("[\\p{L}_][\\p{L}\\p{N}_]*");

	/**
	 * Union of all five keyword arrays, filled once by the static block; a keyword can neither be
	 * picked at the cursor nor chosen as a new name.
	 */
	private static final Set<String> KEYWORDS = new HashSet<String>();

	static {
		KEYWORDS.addAll(Arrays.asList(Constants.structural_keywords));
		KEYWORDS.addAll(Arrays.asList(Constants.machine_keywords));
		KEYWORDS.addAll(Arrays.asList(Constants.event_keywords));
		KEYWORDS.addAll(Arrays.asList(Constants.context_keywords));
		KEYWORDS.addAll(Arrays.asList(Constants.formula_keywords));
	}

	private final ProjectStructure structure;
	private final Target target;
	private final String name;
	private final String declaringComponent;

	/**
	 * Files in the order they were first planned, each with the rules run over its text; the key
	 * set doubles as the set of affected files.
	 */
	private final Map<IFile, List<Rule>> rules = new LinkedHashMap<IFile, List<Rule>>();
	/**
	 * Component name recorded for each file when its first rule was added.
	 */
	private final Map<IFile, String> componentNames = new LinkedHashMap<IFile, String>();
	/**
	 * Maps each name that would clash with the new name to where it was first seen, either a
	 * component name or "machine.event" for parameters; the old name itself is never stored.
	 */
	private final Map<String, String> namesInUse = new LinkedHashMap<String, String>();

	private RenameRefactoring(ProjectStructure structure, Target target,
			String name, String declaringComponent) {

		this.structure = structure;
		this.target = target;
		this.name = name;
		this.declaringComponent = declaringComponent;
	}

	public Target getTarget() {
		return target;
	}

	public String getName() {
		return name;
	}

	public String getDeclaringComponent() {
		return declaringComponent;
	}

	/**
	 * Key set view of the rule map, so it reflects any later planning rather than a snapshot.
	 */
	public Set<IFile> getAffectedFiles() {
		return rules.keySet();
	}

	/**
	 * Copy of the component names in file order, one entry per affected file.
	 */
	public List<String> getAffectedComponents() {
		return new ArrayList<String>(componentNames.values());
	}

	// ---------------------------------------------------------------------
	// resolution of the element at the cursor
	// ---------------------------------------------------------------------

	public static RenameRefactoring resolve(ProjectStructure structure,
			String origin, String text, int offset) throws RenameException {

		// The text is tokenized afresh, so offset must refer to this text; a negative index means
		// no token covers the cursor.
		EventBTokens tokens = new EventBTokens(text);
		int index = tokens.indexAt(offset);
		if (index < 0)
			throw new RenameException("Place the cursor on a name to rename it.");

		Token token = tokens.get(index);
		EventBlock event = tokens.eventOf(index);

		// origin must name a saved machine or context; resolution below branches on which one it
		// is.
		Machine machine = structure.getMachine(origin);
		Context context = structure.getContext(origin);
		if (machine == null && context == null)
			throw new RenameException(
					"'"
							+ origin
							+ "' is not known to the Rodin database. Save it first.");

		// Labels are refused. Witness labels get their own message because they are renamed as a
		// side effect of a variable or parameter rename.
		if (token.kind == Kind.LABEL) {
			if (event != null && event.witnessLabels.contains(index))
				throw new RenameException(
						"Witness labels are renamed together with the abstract variable or parameter.");
			throw new RenameException("Labels cannot be renamed yet.");
		}

		// Dropping the prime lets a cursor on x' resolve to the variable x.
		String word = unprimed(token.text);
		if (KEYWORDS.contains(word))
			throw new RenameException("'" + word
					+ "' is a keyword and cannot be renamed.");

		// Inside an event of a machine, the event's own label renames that event here. A refines
		// reference renames the event in the abstract machine, which must declare it.
		if (machine != null && event != null) {
			if (index == event.labelIndex)
				return renameEvent(structure, machine, word);
			if (event.references.contains(index)) {
				Machine abstraction = structure.getAbstractMachine(machine);
				if (abstraction != null && abstraction.events.containsKey(word))
					return renameEvent(structure, abstraction, word);
				throw new RenameException("The abstract event '" + word
						+ "' does not exist.");
			}
		}

		// Component names are rejected before any identifier lookup, so a variable that shares a
		// component's name cannot be renamed from here.
		if (structure.isComponent(word))
			throw new RenameException(
					"Machines and contexts can be renamed in the Event-B Explorer (context menu 'Rename...').");

		// Lookup order sets precedence. It checks a parameter of the enclosing event, including
		// parameters inherited through extended, then a parameter of an abstract event it refines,
		// then a variable, then a constant. So a parameter named like a variable resolves as the
		// parameter.
		if (machine != null) {
			if (event != null && event.label != null) {
				Event refined = machine.events.get(event.label);
				if (refined != null && hasParameter(structure, machine, refined, word))
					return renameParameter(structure, machine, refined, word);
				Machine abstraction = structure.getAbstractMachine(machine);
				if (refined != null && abstraction != null)
					for (String label : refined.refines) {
						Event abstractEvent = abstraction.events.get(label);
						if (abstractEvent != null
								&& hasParameter(structure, abstraction,
										abstractEvent, word))
							return renameParameter(structure, abstraction,
									abstractEvent, word);
					}
			}
			Machine topmost = topmostWithVariable(structure, machine, word);
			if (topmost != null)
				return renameVariable(structure, topmost, word);
			Context declaring = findDeclaringContext(structure,
					structure.visibleContexts(machine), word);
			if (declaring != null)
				return renameConstant(structure, declaring, word);
		} else {
			// In a context only constants and carrier sets are candidates, searched in the context
			// and every context its closure includes.
			Context declaring = findDeclaringContext(structure,
					structure.contextClosure(Arrays.asList(context.name)), word);
			if (declaring != null)
				return renameConstant(structure, declaring, word);
		}

		throw new RenameException(
				"'"
						+ word
						+ "' is not a variable, constant, carrier set, parameter or event of a saved component.");
	}

	/**
	 * Finds, along the chain of abstract machines, the most abstract machine
	 * that has the variable.
	 */
	private static Machine topmostWithVariable(ProjectStructure structure,
			Machine machine, String variable) {

		// The first loop climbs until a machine has the variable. The visited set ends the walk if
		// the abstraction chain loops back.
		Machine declaring = machine;
		Set<String> visited = new HashSet<String>();
		while (declaring != null && !declaring.variables.contains(variable)
				&& visited.add(declaring.name))
			declaring = structure.getAbstractMachine(declaring);
		if (declaring == null || !declaring.variables.contains(variable))
			return null;

		// The second loop keeps climbing while the abstraction still has the variable, giving the
		// top of the unbroken run. For example, if M2 and M1 have x but M0 does not, a cursor in
		// M2 yields M1.
		Machine next = structure.getAbstractMachine(declaring);
		while (next != null && next.variables.contains(variable)
				&& visited.add(next.name)) {
			declaring = next;
			next = structure.getAbstractMachine(declaring);
		}
		return declaring;
	}

	private static Context findDeclaringContext(ProjectStructure structure,
			Set<String> contexts, String constant) {

		// Returns the first context in the set's iteration order that declares the name, or null.
		for (String name : contexts) {
			Context context = structure.getContext(name);
			if (context != null && context.constants.contains(constant))
				return context;
		}
		return null;
	}

	private static boolean hasParameter(ProjectStructure structure,
			Machine machine, Event event, String parameter) {

		// An extended event also carries its abstract event's parameters. The search therefore
		// recurses into the events it refines in the abstract machine, and only while each event
		// is extended.
		if (event.parameters.contains(parameter))
			return true;
		if (!event.extended)
			return false;
		Machine abstraction = structure.getAbstractMachine(machine);
		if (abstraction == null)
			return false;
		for (String label : event.refines) {
			Event abstractEvent = abstraction.events.get(label);
			if (abstractEvent != null
					&& hasParameter(structure, abstraction, abstractEvent,
							parameter))
				return true;
		}
		return false;
	}

	// ---------------------------------------------------------------------
	// validation of the new name
	// ---------------------------------------------------------------------

	public String validate(String to) {
		// Returns null when the name is acceptable, otherwise the first failing check's message.
		// The checks run in order: empty, unchanged, keyword, syntax, clash.
		if (to == null || to.length() == 0)
			return "Enter a name.";
		if (to.equals(name))
			return "Enter a different name.";
		if (KEYWORDS.contains(to))
			return "'" + to + "' is a keyword.";
		if (target == Target.EVENT) {
			if (!LABEL_PATTERN.matcher(to).matches())
				return "'" + to + "' is not a valid event name.";
		} else if (!FormulaFactory.getDefault().isValidIdentifierName(to)
				|| to.indexOf('\'') >= 0)
			return "'" + to + "' is not a valid identifier.";
		// namesInUse was filled during planning, so the message points at the component or event
		// where the clashing name was first found.
		String clash = namesInUse.get(to);
		if (clash != null)
			return "'" + to + "' is already used in " + clash + ".";
		return null;
	}

	// ---------------------------------------------------------------------
	// planning of the edits
	// ---------------------------------------------------------------------

	public List<Integer> computeEdits(IFile file, String text) {
		// A file with no rules yields an empty list. The TreeSet sorts the offsets ascending and
		// merges a token hit by two rules into one offset.
		List<Rule> rules = this.rules.get(file);
		Set<Integer> offsets = new TreeSet<Integer>();
		if (rules != null) {
			EventBTokens tokens = new EventBTokens(text);
			for (Rule rule : rules)
				rule.collect(tokens, name, offsets);
		}
		return new ArrayList<Integer>(offsets);
	}

	private void addRule(IFile file, String component, Rule rule) {
		// The first rule added for a file fixes the component name reported for it.
		List<Rule> list = rules.get(file);
		if (list == null) {
			list = new ArrayList<Rule>();
			rules.put(file, list);
			componentNames.put(file, component);
		}
		list.add(rule);
	}

	private void addNamesInUse(Iterable<String> names, String owner) {
		// The old name is skipped because it disappears with the rename. An existing entry is
		// kept, so the first owner wins.
		for (String used : names)
			if (!used.equals(name) && !namesInUse.containsKey(used))
				namesInUse.put(used, owner);
	}

	private void addMachineNamesInUse(Machine machine) {
		// A machine contributes its variables, the constants of all contexts it sees, and each
		// event's parameters, the last under "machine.event".
		addNamesInUse(machine.variables, machine.name);
		addNamesInUse(structure.constantsOf(structure
				.visibleContexts(machine)), machine.name);
		for (Event event : machine.events.values())
			addNamesInUse(event.parameters, machine.name + "."
					+ event.label);
	}

	// ---------------------------------------------------------------------
	// variables and carrier sets / constants
	// ---------------------------------------------------------------------

	private static RenameRefactoring renameVariable(ProjectStructure structure,
			Machine topmost, String variable) {

		// The topmost machine that has the variable becomes the declaring component.
		RenameRefactoring refactoring = new RenameRefactoring(structure,
				Target.VARIABLE, variable, topmost.name);
		refactoring.planVariable(topmost, new HashSet<String>());
		return refactoring;
	}

	private void planVariable(Machine machine, Set<String> visited) {
		// The visited set of machine names stops revisits when refinements form a diamond or a
		// loop.
		if (!visited.add(machine.name))
			return;
		// Rewrites every non-structural use of the name and every witness label naming its primed
		// form.
		addRule(machine.file, machine.name, ALL_IDENTIFIERS);
		addRule(machine.file, machine.name, WITNESSES_OF_VARIABLE);
		addMachineNamesInUse(machine);
		for (Machine refinement : structure.getRefinements(machine)) {
			// Refinements that keep the variable are recursed into. One that drops it gets the
			// same rules but no recursion, so its own refinements are left untouched.
			if (refinement.variables.contains(name)) {
				planVariable(refinement, visited);
			} else if (visited.add(refinement.name)) {
				// the refinement no longer has the variable; only its uses
				// and witnesses are renamed there
				addRule(refinement.file, refinement.name, ALL_IDENTIFIERS);
				addRule(refinement.file, refinement.name,
						WITNESSES_OF_VARIABLE);
				addMachineNamesInUse(refinement);
			}
		}
	}

	private static RenameRefactoring renameConstant(ProjectStructure structure,
			Context declaring, String constant) {

		RenameRefactoring refactoring = new RenameRefactoring(structure,
				Target.CONSTANT, constant, declaring.name);
		// Edits every context whose closure includes the declaring context. Clashes are checked
		// against the constants of that whole closure.
		for (Context context : structure.getContexts()) {
			Set<String> closure = structure.contextClosure(Arrays
					.asList(context.name));
			if (closure.contains(declaring.name)) {
				refactoring.addRule(context.file, context.name,
						ALL_IDENTIFIERS);
				refactoring.addNamesInUse(structure.constantsOf(closure),
						context.name);
			}
		}
		// Also edits every machine that sees the declaring context, directly or through extension.
		for (Machine machine : structure.getMachines())
			if (structure.visibleContexts(machine).contains(declaring.name)) {
				refactoring.addRule(machine.file, machine.name,
						ALL_IDENTIFIERS);
				refactoring.addMachineNamesInUse(machine);
			}
		return refactoring;
	}

	// ---------------------------------------------------------------------
	// parameters
	// ---------------------------------------------------------------------

	private static RenameRefactoring renameParameter(
			ProjectStructure structure, Machine machine, Event event,
			String parameter) {
		// find the most abstract event that has the parameter
		Machine topMachine = machine;
		Event topEvent = event;
		Set<String> visited = new HashSet<String>();
		// Climbs while some refined abstract event has the parameter, directly or by extension.
		// The machine-name visited set ends the climb on a loop.
		while (visited.add(topMachine.name)) {
			Machine abstraction = structure.getAbstractMachine(topMachine);
			Event found = null;
			if (abstraction != null)
				for (String label : topEvent.refines) {
					Event abstractEvent = abstraction.events.get(label);
					if (abstractEvent != null
							&& hasParameter(structure, abstraction,
									abstractEvent, parameter)) {
						found = abstractEvent;
						break;
					}
				}
			if (found == null)
				break;
			topMachine = abstraction;
			topEvent = found;
		}

		// The declaring component is reported as "machine.event" of the topmost event.
		RenameRefactoring refactoring = new RenameRefactoring(structure,
				Target.PARAMETER, parameter, topMachine.name + "."
						+ topEvent.label);
		refactoring.planParameter(topMachine, topEvent, new HashSet<String>());
		return refactoring;
	}

	private void planParameter(Machine machine, Event event, Set<String> visited) {
		// Visited is keyed by machine and event, because several events of one machine may be
		// planned.
		if (!visited.add(machine.name + "." + event.label))
			return;
		// Only identifiers inside this event's block are rewritten, unlike the whole-file rule
		// used for variables.
		addRule(machine.file, machine.name, new IdentifiersInEvent(
				event.label));
		addNamesInUse(machine.variables, machine.name);
		addNamesInUse(structure.constantsOf(structure
				.visibleContexts(machine)), machine.name);
		addNamesInUse(event.parameters, machine.name + "."
				+ event.label);
		for (Machine refinement : structure.getRefinements(machine))
			for (Event refinedEvent : refinement.events.values()) {
				if (!refinedEvent.refines.contains(event.label))
					continue;
				// A refining event that extends or redeclares the parameter carries it on, so it
				// is planned recursively. Otherwise only its uses and witness labels change, and
				// its refinements are not visited.
				if (refinedEvent.extended
						|| refinedEvent.parameters.contains(name)) {
					planParameter(refinement, refinedEvent, visited);
				} else if (visited.add(refinement.name + "."
						+ refinedEvent.label)) {
					// the refining event no longer has the parameter; only
					// its uses and witnesses are renamed there
					addRule(refinement.file, refinement.name,
							new IdentifiersInEvent(refinedEvent.label));
					addRule(refinement.file, refinement.name,
							new WitnessesInEvent(refinedEvent.label));
					addNamesInUse(refinement.variables, refinement.name);
					addNamesInUse(structure.constantsOf(structure
							.visibleContexts(refinement)), refinement.name);
					addNamesInUse(refinedEvent.parameters, refinement.name
							+ "." + refinedEvent.label);
				}
			}
	}

	// ---------------------------------------------------------------------
	// events
	// ---------------------------------------------------------------------

	private static RenameRefactoring renameEvent(ProjectStructure structure,
			Machine machine, String label) throws RenameException {
		// INITIALISATION is refused before any planning.
		if ("INITIALISATION".equals(label))
			throw new RenameException(
					"The INITIALISATION event cannot be renamed.");

		RenameRefactoring refactoring = new RenameRefactoring(structure,
				Target.EVENT, label, machine.name);
		refactoring.planEvent(machine, new HashSet<String>());
		return refactoring;
	}

	private void planEvent(Machine machine, Set<String> visited) {
		if (!visited.add(machine.name))
			return;
		// Renames the event's declared label. Clashes are checked against the other event labels
		// of the same machine.
		addRule(machine.file, machine.name, EVENT_LABEL);
		addNamesInUse(machine.events.keySet(), machine.name);
		for (Machine refinement : structure.getRefinements(machine))
			for (Event refinedEvent : refinement.events.values()) {
				// In each refinement, every event that refines the old label has that reference
				// rewritten. Only an event that also carries the old label is renamed and recursed
				// into. For example, M1's "go refines go" is renamed throughout, while "stop
				// refines go" keeps its label.
				if (!refinedEvent.refines.contains(name))
					continue;
				addRule(refinement.file, refinement.name,
						new EventReference(refinedEvent.label));
				if (refinedEvent.label.equals(name))
					planEvent(refinement, visited);
			}
	}

	// ---------------------------------------------------------------------
	// rules
	// ---------------------------------------------------------------------

	private interface Rule {
		/**
		 * Adds to offsets the start offset of each token that should be replaced by the new name
		 * in the given token stream.
		 */
		void collect(EventBTokens tokens, String name, Set<Integer> offsets);
	}

	/**
	 * Compares without the prime, so both x and x' count as uses of x.
	 */
	private static boolean matchesIdentifier(Token token, String name) {
		return token.kind == Kind.IDENTIFIER
				&& name.equals(unprimed(token.text));
	}

	/** Collects all identifier occurrences of the name outside structural names. */
	private static final Rule ALL_IDENTIFIERS = new Rule() {
		@Override
		public void collect(EventBTokens tokens, String name,
				Set<Integer> offsets) {
			for (int i = 0; i < tokens.getTokens().size(); i++) {
				Token token = tokens.get(i);
				if (tokens.isStructuralName(i))
					continue;
				if (matchesIdentifier(token, name))
					offsets.add(token.offset);
			}
		}
	};

	/** Collects witness labels that name the primed variable. */
	private static final Rule WITNESSES_OF_VARIABLE = new Rule() {
		@Override
		public void collect(EventBTokens tokens, String name,
				Set<Integer> offsets) {
			for (EventBlock event : tokens.getEvents())
				for (int i : event.witnessLabels) {
					Token token = tokens.get(i);
					if (token.text.equals(name + "'"))
						offsets.add(token.offset);
				}
		}
	};

	private static final class IdentifiersInEvent implements Rule {
		private final String event;

		IdentifiersInEvent(String event) {
			this.event = event;
		}

		@Override
		public void collect(EventBTokens tokens, String name,
				Set<Integer> offsets) {
			// If the event is not found in the current text, nothing is collected.
			EventBlock block = tokens.findEvent(event);
			if (block == null)
				return;
			// Scans the block inclusively from its first to its last token.
			for (int i = block.first; i <= block.last; i++)
				if (!tokens.isStructuralName(i)
						&& matchesIdentifier(tokens.get(i), name))
					offsets.add(tokens.get(i).offset);
		}
	}

	private static final class WitnessesInEvent implements Rule {
		private final String event;

		WitnessesInEvent(String event) {
			this.event = event;
		}

		@Override
		public void collect(EventBTokens tokens, String name,
				Set<Integer> offsets) {
			EventBlock block = tokens.findEvent(event);
			if (block == null)
				return;
			for (int i : block.witnessLabels)
				if (tokens.get(i).text.equals(name))
					offsets.add(tokens.get(i).offset);
		}
	}

	/**
	 * Collects the label token of each event block whose label equals the old name; blocks with no
	 * label token have a negative labelIndex and are skipped.
	 */
	private static final Rule EVENT_LABEL = new Rule() {
		@Override
		public void collect(EventBTokens tokens, String name,
				Set<Integer> offsets) {
			for (EventBlock event : tokens.getEvents())
				if (event.labelIndex >= 0 && name.equals(event.label))
					offsets.add(tokens.get(event.labelIndex).offset);
		}
	};

	private static final class EventReference implements Rule {
		private final String event;

		EventReference(String event) {
			this.event = event;
		}

		@Override
		public void collect(EventBTokens tokens, String name,
				Set<Integer> offsets) {
			// Within the named event's block, collects refines references whose text exactly
			// equals the old event name.
			EventBlock block = tokens.findEvent(event);
			if (block == null)
				return;
			for (int i : block.references)
				if (tokens.get(i).text.equals(name))
					offsets.add(tokens.get(i).offset);
		}
	}

	/** Comma-separated names of the components that will be edited. */
	public String describeAffectedComponents() {
		// The LinkedHashSet drops repeated component names while keeping planning order; the
		// result is empty when nothing was planned.
		Set<String> ordered = new LinkedHashSet<String>(componentNames
				.values());
		StringBuilder result = new StringBuilder();
		for (String name : ordered) {
			if (result.length() > 0)
				result.append(", ");
			result.append(name);
		}
		return result.toString();
	}

}
