package org.gallavan.texteditor.ui.editor.quickfix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gallavan.texteditor.ui.editor.codecompletion.StructureAnalyzer;
import org.gallavan.texteditor.ui.editor.refactoring.EventBTokens;
import org.gallavan.texteditor.ui.editor.refactoring.EventBTokens.EventBlock;
import org.gallavan.texteditor.ui.editor.refactoring.EventBTokens.Kind;
import org.gallavan.texteditor.ui.editor.refactoring.EventBTokens.Token;
import org.gallavan.texteditor.ui.editor.refactoring.ProjectStructure;
import org.gallavan.texttools.Constants;

// Quick fixes for an identifier that is not declared: they offer concrete text
// edits that declare the identifier, rename it to a visible name of the same
// spelling, or refer to the contexts that already declare it.
//
// Every edit is a text insertion or replacement at a computed position, with
// the formula parts left as placeholders for the user to complete.
public final class DeclarationQuickFixes {

	public static final class Fix {
		public final String label;
		public final String image;
		public final TextChange change;

		Fix(String label, String image, TextChange change) {
			this.label = label;
			this.image = image;
			this.change = change;
		}
	}

	private static final String DEFAULT_TYPE = new String(Character.toChars(0x2115));
	private static final String DEFAULT_VALUE = "0";
	private static final String ELEMENT_OF = " " + new String(Character.toChars(0x2208)) + " ";
	private static final String BECOMES_EQUAL = " " + new String(Character.toChars(0x2254)) + " ";

	private static final Set<String> KEYWORDS = new HashSet<String>();
	private static final Set<String> CLAUSE_ENDS = new HashSet<String>();
	/**
	 * Group 1 is the text between a binder symbol or "{" and the separator, meaning the bound
	 * names. It cannot contain braces or "|", so one match never runs into another set expression.
	 */
	private static final Pattern BINDER = Pattern.compile("[\\u2200\\u2203\\u03bb\\u22c3\\u22c2{]([^\\u00b7{}|]*)\\u00b7");

	static {
		KEYWORDS.addAll(Arrays.asList(Constants.structural_keywords));
		KEYWORDS.addAll(Arrays.asList(Constants.formula_keywords));
		CLAUSE_ENDS.addAll(Arrays.asList(Constants.structural_keywords));
		// "theorem" is removed from the clause ends, so a theorem-marked formula does not end the
		// axioms or invariants clause and clause scans run past it.
		CLAUSE_ENDS.remove("theorem");
	}

	private final String text;
	private final EventBTokens tokens;
	private final ProjectStructure structure;
	private final String name;
	private final int tokenIndex;
	private final EventBlock event;

	private DeclarationQuickFixes(String text, EventBTokens tokens, ProjectStructure structure, String name,
			int tokenIndex) {
		this.text = text;
		this.tokens = tokens;
		this.structure = structure;
		this.name = name;
		this.tokenIndex = tokenIndex;
		// This is null when the token lies outside every event.
		this.event = tokens.eventOf(tokenIndex);
	}

	public static List<Fix> compute(String text, int offset, ProjectStructure structure) {
		EventBTokens tokens = new EventBTokens(text);
		int index = tokens.indexAt(offset);
		if (index < 0)
			return Collections.emptyList();
		Token token = tokens.get(index);
		String name = EventBTokens.unprimed(token.text);
		// Reserved words and structural names are never offered as declarations.
		if (token.kind != Kind.IDENTIFIER || tokens.isStructuralName(index) || name.length() == 0 || KEYWORDS.contains(name))
			return Collections.emptyList();
		// A first character that cannot start a Java identifier rules out numbers and operator
		// symbols.
		if (!Character.isJavaIdentifierStart(name.charAt(0)))
			return Collections.emptyList();
		return new DeclarationQuickFixes(text, tokens, structure, name, index).compute();
	}

	private List<Fix> compute() {
		List<Fix> fixes = new ArrayList<Fix>();
		// The name is itself a declaration, an event parameter or a bound variable, so no fix
		// applies.
		if (isInClause(tokenIndex, "variables", "constants", "sets")
				|| (event != null && event.parameters.contains(Integer.valueOf(tokenIndex)))
				|| isBound())
			return fixes;

		// A possible typo of an already-visible name gets a one-click rename in
		// addition to the usual declarations.
		Set<String> visible = visibleNames();
		// A name that is already visible needs nothing, so no fix at all is offered, not even a
		// declaration.
		if (visible.contains(name))
			return fixes;
		// Formula keywords starting with an ASCII letter become candidates too. Exact keyword
		// matches were rejected earlier, so every rename offered differs from the name only in
		// letter case.
		Set<String> candidates = new LinkedHashSet<String>(visible);
		for (String keyword : Constants.formula_keywords)
			if (Character.isLetter(keyword.charAt(0)) && keyword.charAt(0) < 128)
				candidates.add(keyword);
		Token token = tokens.get(tokenIndex);
		for (String candidate : candidates)
			if (candidate.equalsIgnoreCase(name))
				fixes.add(new Fix("Change to '" + candidate + "'", "Variable", new TextChange().replace(token.offset,
						name.length(), candidate)));

		// The file kind is the first token: "machine name" or "context name".
		boolean machine = tokens.getTokens().size() > 0 && isKeyword(0, "machine");
		if (machine) {
			fixes.add(declareVariable());
			// Parameters are offered only inside a labelled event other than the initialisation.
			if (event != null && event.label != null && !"INITIALISATION".equals(event.label))
				fixes.add(declareParameter());
			for (String context : contextsDeclaringName("sees"))
				fixes.add(addReference("sees", context));
		} else {
			fixes.add(declareConstant());
			fixes.add(declareCarrierSet());
			for (String context : contextsDeclaringName("extends"))
				fixes.add(addReference("extends", context));
		}
		return fixes;
	}

	// The names declared by this component itself, by the event around the name,
	// by the referenced contexts and by the abstraction chain it refines, so a
	// suspected typo can be offered as a rename of one of them.
	private Set<String> visibleNames() {
		Set<String> declared = new LinkedHashSet<String>();
		for (int i = 0; i < tokens.getTokens().size(); i++)
			if (tokens.get(i).kind == Kind.IDENTIFIER && isInClause(i, "variables", "constants", "sets"))
				declared.add(tokens.get(i).text);
		if (event != null)
			for (int index : event.parameters)
				declared.add(tokens.get(index).text);
		if (structure == null)
			return declared;
		Set<String> contexts = new LinkedHashSet<String>();
		contexts.addAll(namesInClause("sees"));
		contexts.addAll(namesInClause("extends"));
		declared.addAll(structure.constantsOf(structure.contextClosure(contexts)));
		List<String> refines = namesInClause("refines");
		// Only the first name of the refines clause is followed.
		ProjectStructure.Machine abstraction = refines.isEmpty() ? null : structure.getMachine(refines.get(0));
		Set<String> seen = new HashSet<String>();
		boolean topEvent = true;
		// The seen set stops the walk if the refinement chain loops back on itself.
		while (abstraction != null && seen.add(abstraction.name)) {
			declared.addAll(abstraction.variables);
			// Parameters of abstract events are added only for the directly refined machine.
			// Abstract events are matched by the names in this event's references.
			if (topEvent && event != null)
				for (int reference : event.references) {
					ProjectStructure.Event abstractEvent = abstraction.events.get(tokens.get(reference).text);
					if (abstractEvent != null)
						declared.addAll(abstractEvent.parameters);
				}
			topEvent = false;
			abstraction = structure.getAbstractMachine(abstraction);
		}
		return declared;
	}

	// True for a name bound by a quantifier, lambda, quantified union or
	// intersection, or set comprehension in the file -- which must not be declared.
	private boolean isBound() {
		// The lookarounds match the name only as a whole word. It must not be preceded by a word
		// character or a prime, nor followed by a word character, so "x" is not found in "x1" or
		// "yx".
		Pattern word = Pattern.compile("(?<![\\w'])" + Pattern.quote(name) + "(?![\\w])");
		// The whole text is searched, so a name bound anywhere in the file suppresses every fix
		// for it.
		Matcher matcher = BINDER.matcher(text);
		while (matcher.find())
			if (word.matcher(matcher.group(1)).find())
				return true;
		return false;
	}

	// Contexts other than this file's own, and not yet reachable through the
	// clause, that declare the name, so a machine can be made to see one, or a
	// context extended, to bring it into scope.
	private List<String> contextsDeclaringName(String keyword) {
		List<String> result = new ArrayList<String>();
		if (structure == null)
			return result;
		Set<String> visible = structure.contextClosure(namesInClause(keyword));
		for (ProjectStructure.Context context : structure.getContexts())
			if (context.constants.contains(name) && !visible.contains(context.name)
					&& !isOwnComponent(context.name))
				result.add(context.name);
		return result;
	}

	private boolean isOwnComponent(String component) {
		return tokens.getTokens().size() > 1 && tokens.get(1).text.equals(component);
	}

	private Fix declareVariable() {
		TextChange change = new TextChange();
		addToList(change, "variables", name, "invariants", "variant", "events", "end");
		// The clause order is kept: variables and invariants are created before variant, events or
		// end, whichever is found first.
		addLabeled(change, "invariants", "inv", name + ELEMENT_OF, DEFAULT_TYPE, "variant", "events", "end");
		String label = "Declare variable '" + name + "' with typing invariant";
		// A new variable also needs a value, established by the initialisation.
		EventBlock init = tokens.findEvent("INITIALISATION");
		// The label mentions the initialisation only when that event has a then or begin section
		// to append to.
		if (init != null && addInitialisation(change, init))
			label += " and initialisation";
		return new Fix(label, "Variable", change);
	}

	private Fix declareConstant() {
		TextChange change = new TextChange();
		addToList(change, "constants", name, "axioms", "end");
		addLabeled(change, "axioms", "axm", name + ELEMENT_OF, DEFAULT_TYPE, "end");
		return new Fix("Declare constant '" + name + "' with typing axiom", "Constant", change);
	}

	private Fix declareCarrierSet() {
		TextChange change = new TextChange();
		addToList(change, "sets", name, "constants", "axioms", "end");
		return new Fix("Declare carrier set '" + name + "'", "Carrier Set", change);
	}

	// Add the context to the sees/extends list (creating the clause if need be),
	// so the component refers to the context that declares the name.
	private Fix addReference(String keyword, String context) {
		TextChange change = new TextChange();
		int clause = findTopLevel(keyword);
		if (clause >= 0) {
			change.insert(tokens.get(lastTokenOfClause(clause)).end(), " " + context);
		} else {
			// Append a new clause line -- after refines if present, otherwise just
			// below the component name.
			int refines = findTopLevel("refines");
			// Min keeps the anchor at token 0 when the file holds a single token. At least one
			// token exists, since compute found one at the offset.
			int anchor = refines >= 0 ? lastTokenOfClause(refines) : Math.min(1, tokens.getTokens().size() - 1);
			int atLine = lineEnd(tokens.get(anchor).end());
			change.insert(atLine, "\n" + indentOf(tokens.get(0).offset) + keyword + " " + context);
		}
		return new Fix("Add '" + keyword + " " + context + "' (declares '" + name + "')", "Context", change);
	}

	private Fix declareParameter() {
		TextChange change = new TextChange();
		int any = findInEvent("any");
		int where = findInEvent("where");
		int when = findInEvent("when");
		int with = findInEvent("with");
		int then = findInEvent("then");
		int begin = findInEvent("begin");
		int end = findInEvent("end");

		String eventIndent = indentOf(tokens.get(event.first).offset);
		String sectionIndent = eventIndent + "  ";
		int guardNumber = StructureAnalyzer.nextLabelNumber(text, tokens.get(event.first).offset + 1, "grd");
		String guardStart = "@grd" + guardNumber + " " + name + ELEMENT_OF;
		int guards = where >= 0 ? where : when;

		if (any >= 0) {
			// Add the parameter to the existing "any" list.
			change.insert(tokens.get(lastTokenOfSection(any)).end(), " " + name);
		}
		if (guards >= 0) {
			// Without "any", the guard keyword is replaced by "any <name>" plus a "where" on the
			// next line, so a "when" turns into "where".
			if (any < 0)
				change.replace(tokens.get(guards).offset, tokens.get(guards).text.length(),
						"any " + name + "\n" + indentOf(tokens.get(guards).offset) + "where");
			// Append to the guard list.
			int last = lastTokenOfSection(guards);
			// A new guard follows the indent of the last guard. In an empty section it takes the
			// keyword indent plus two spaces.
			String indent = last > guards ? indentOf(tokens.get(last).offset) : indentOf(tokens.get(guards).offset)
					+ "  ";
			change.insertWithPlaceholder(lineEnd(tokens.get(last).end()), "\n" + indent + guardStart, DEFAULT_TYPE, "");
		} else {
			// No guard section: add a "where" (and an "any" if missing) before the
			// first of with / then / begin / end.
			int next = firstExisting(with, then, begin, end);
			if (next < 0)
				return new Fix("Declare parameter '" + name + "'", "Variable", change);
			// The event's "end" sits at event indent, so sections placed before it are indented
			// two spaces deeper.
			String indent = next == end ? sectionIndent : indentOf(tokens.get(next).offset);
			StringBuilder insertion = new StringBuilder();
			if (any < 0)
				insertion.append(indent).append("any").append(' ').append(name).append('\n');
			insertion.append(indent).append("where").append('\n').append(indent).append("  ").append(guardStart);
			if (next == begin) {
				// Guards cannot precede "begin", so it is replaced and becomes "then".
				String start = insertion.substring(indent.length());
				change.replace(tokens.get(begin).offset, "begin".length(), start + DEFAULT_TYPE + "\n" + indent
						+ "then", start.length(), DEFAULT_TYPE.length());
			} else {
				// The insertion goes at the start of the next keyword's line and ends with a
				// newline, so that keyword keeps its own line.
				change.insertWithPlaceholder(lineStart(tokens.get(next).offset), insertion.toString(), DEFAULT_TYPE,
						"\n");
			}
		}
		return new Fix("Declare parameter '" + name + "' of event '" + event.label + "' with typing guard", "Variable",
				change);
	}

	// Assign the new variable a value in the initialisation.
	private boolean addInitialisation(TextChange change, EventBlock init) {
		int actions = -1;
		// If both then and begin occur, the last one found is used.
		for (int i = init.first; i <= init.last; i++)
			if (isKeyword(i, "then") || isKeyword(i, "begin"))
				actions = i;
		if (actions < 0)
			return false;
		int last = actions;
		// The action section runs up to "end" or the event's last token.
		for (int i = actions + 1; i <= init.last && !isKeyword(i, "end"); i++)
			last = i;
		String indent = last > actions ? indentOf(tokens.get(last).offset) : indentOf(tokens.get(actions).offset)
				+ "  ";
		int number = StructureAnalyzer.nextLabelNumber(text, tokens.get(init.first).offset + 1, "act");
		String assignment = "@act" + number + " " + name + BECOMES_EQUAL;
		change.insertWithPlaceholder(lineEnd(tokens.get(last).end()), "\n" + indent + assignment, DEFAULT_VALUE, "");
		return true;
	}

	// Add an item to "<keyword> ..." if such a clause exists, otherwise add the
	// clause as a new line before the first of the following keywords found.
	private void addToList(TextChange change, String keyword, String item, String... before) {
		int clause = findTopLevel(keyword);
		if (clause >= 0) {
			change.insert(tokens.get(lastTokenOfClause(clause)).end(), " " + item);
		} else {
			insertClause(change, keyword + " " + item, null, null, before);
		}
	}

	// Add a labelled formula "@<prefix><n> <start>" followed by the placeholder
	// value to the clause, creating it before the first of the following
	// keywords found.
	private void addLabeled(TextChange change, String keyword, String prefix, String start, String value,
			String... before) {
		// Invariant and axiom numbers are computed from offset 0. Guards and actions pass an
		// offset just inside their event.
		int number = StructureAnalyzer.nextLabelNumber(text, 0, prefix);
		String formula = "@" + prefix + number + " " + start;
		int clause = findTopLevel(keyword);
		if (clause >= 0) {
			int last = lastTokenOfClause(clause);
			String indent = last > clause ? indentOf(tokens.get(last).offset) : indentOf(tokens.get(clause).offset)
					+ "  ";
			change.insertWithPlaceholder(lineEnd(tokens.get(last).end()), "\n" + indent + formula, value, "");
		} else {
			insertClause(change, keyword, formula, value, before);
		}
	}

	// Insert a new clause line -- "<header>" alone, or "<header>" followed by one
	// line containing the formula with its value placeholder -- at the start of
	// the line of the first of the following keywords found, or at the end of
	// the text.
	private void insertClause(TextChange change, String header, String formula, String value, String... before) {
		int next = -1;
		for (String keyword : before) {
			next = findTopLevel(keyword);
			if (next >= 0)
				break;
		}
		int offset;
		String indent;
		if (next >= 0) {
			offset = lineStart(tokens.get(next).offset);
			indent = indentOf(tokens.get(next).offset);
		} else {
			// If none of the keywords exists, the clause is appended at the end of the text,
			// unindented.
			offset = text.length();
			indent = "";
		}
		// When appending at the end of text that does not end in a newline, a line break is added
		// first so the clause starts on its own line.
		String prefix = offset > 0 && text.charAt(offset - 1) != '\n' ? "\n" : "";
		String line = prefix + indent + header;
		if (formula == null)
			change.insert(offset, line + "\n");
		else
			change.insertWithPlaceholder(offset, line + "\n" + indent + "  " + formula, value, "\n");
	}

	// --- Token handling ------------------------------------------------------

	private boolean isKeyword(int index, String keyword) {
		Token token = tokens.get(index);
		return token.kind == Kind.IDENTIFIER && keyword.equals(token.text);
	}

	private boolean isClauseEnd(int index) {
		Token token = tokens.get(index);
		// Keywords inside events never end a top-level clause.
		return token.kind == Kind.IDENTIFIER && CLAUSE_ENDS.contains(token.text)
				&& tokens.eventOf(index) == null;
	}

	// The index of a top-level structural keyword, or -1 (tokens inside events
	// are skipped, so an event's "end" is not found by mistake).
	private int findTopLevel(String keyword) {
		for (int i = 0; i < tokens.getTokens().size(); i++)
			if (isKeyword(i, keyword) && tokens.eventOf(i) == null)
				return i;
		return -1;
	}

	// The last token of the clause starting at keyword, i.e. before the next
	// structural keyword or the first event token.
	private int lastTokenOfClause(int keyword) {
		int last = keyword;
		for (int i = keyword + 1; i < tokens.getTokens().size(); i++) {
			// The scan stops at the first event token, so a clause never absorbs event contents.
			if (isClauseEnd(i) || tokens.eventOf(i) != null)
				break;
			last = i;
		}
		return last;
	}

	// True if the identifier at index lies within one of the given top-level
	// clauses (e.g. "constants ... axioms").
	private boolean isInClause(int index, String... keywords) {
		// Tokens inside events never belong to a top-level clause. Otherwise the nearest preceding
		// clause keyword decides.
		if (tokens.eventOf(index) != null)
			return false;
		for (int i = index - 1; i >= 0; i--) {
			if (isClauseEnd(i)) {
				for (String keyword : keywords)
					if (isKeyword(i, keyword))
						return true;
				return false;
			}
		}
		return false;
	}

	// The identifiers listed in a top-level clause such as extends/sees/refines.
	private List<String> namesInClause(String keyword) {
		List<String> result = new ArrayList<String>();
		int clause = findTopLevel(keyword);
		if (clause >= 0)
			for (int i = clause + 1; i <= lastTokenOfClause(clause); i++)
				if (tokens.get(i).kind == Kind.IDENTIFIER)
					result.add(tokens.get(i).text);
		return result;
	}

	private static final Set<String> EVENT_SECTIONS = new HashSet<String>(Arrays.asList("any", "where", "when", "with",
			"then", "begin", "end"));

	// The index of an event-internal keyword, or -1, searching within the event.
	private int findInEvent(String keyword) {
		for (int i = event.first + 1; i <= event.last; i++)
			if (isKeyword(i, keyword))
				return i;
		return -1;
	}

	// The last token of the section that starts at keyword (up to the next event
	// section keyword, or the end of the event).
	private int lastTokenOfSection(int keyword) {
		int last = keyword;
		for (int i = keyword + 1; i <= event.last; i++) {
			Token token = tokens.get(i);
			// Any section keyword ends the section, even one that does not follow it in the usual
			// order.
			if (token.kind == Kind.IDENTIFIER && EVENT_SECTIONS.contains(token.text))
				break;
			last = i;
		}
		return last;
	}

	private static int firstExisting(int... indices) {
		for (int index : indices)
			if (index >= 0)
				return index;
		return -1;
	}

	// --- Text layout support -------------------------------------------------

	private int lineStart(int offset) {
		int i = offset;
		// Both "\n" and "\r" count as line breaks, so CRLF text gets the same line starts.
		while (i > 0 && text.charAt(i - 1) != '\n' && text.charAt(i - 1) != '\r')
			i--;
		return i;
	}

	private int lineEnd(int offset) {
		int i = offset;
		while (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r')
			i++;
		return i;
	}

	private String indentOf(int offset) {
		int start = lineStart(offset);
		int i = start;
		// Only spaces and tabs count as indent.
		while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t'))
			i++;
		return text.substring(start, i);
	}

}
