package org.gallavan.texteditor.ui.editor.refactoring;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.gallavan.texttools.Constants;

/**
 * The tokens of a machine or context text, with the events they form. Names, numbers and
 * keywords are all identifier tokens; a label is "@name"; every other character outside
 * comments is a token of its own, so token ranges cover whole formulas.
 */
public final class EventBTokens {

	public enum Kind {
		IDENTIFIER, LABEL, SYMBOL
	}

	public static final class Token {
		public final Kind kind;
		/** The token's text; for a label, the name without "@". */
		public final String text;
		/** The offset of the first character; for a label, that of its name. */
		public final int offset;

		Token(Kind kind, String text, int offset) {
			this.kind = kind;
			this.text = text;
			this.offset = offset;
		}

		public int end() {
			return offset + text.length();
		}
	}

	/**
	 * The tokens of one event, from its "event" keyword to its "end".
	 */
	public static final class EventBlock {
		/** The index of the "event" keyword. */
		public final int first;
		/** The index of the event's "end", or of its last token when "end" is missing. */
		public final int last;
		/** The event's label, or null. */
		public final String label;
		/** The indexes of the names in the "any" section. */
		public final List<Integer> parameters = new ArrayList<Integer>();
		/** The indexes of the abstract event names after "refines" or "extends". */
		public final List<Integer> references = new ArrayList<Integer>();

		EventBlock(int first, int last, String label) {
			this.first = first;
			this.last = last;
			this.label = label;
		}
	}

	private static final Set<String> KEYWORDS = new HashSet<String>(
			Arrays.asList(Constants.structural_keywords));

	private final List<Token> tokens = new ArrayList<Token>();
	private final List<EventBlock> events = new ArrayList<EventBlock>();
	private final Set<Integer> structuralNames = new HashSet<Integer>();

	public EventBTokens(String text) {
		scan(text);
		findStructure();
	}

	public List<Token> getTokens() {
		return Collections.unmodifiableList(tokens);
	}

	public Token get(int index) {
		return tokens.get(index);
	}

	public List<EventBlock> getEvents() {
		return Collections.unmodifiableList(events);
	}

	/**
	 * Returns the index of the token that contains the offset, or else of the token that ends
	 * right at it, or -1.
	 */
	public int indexAt(int offset) {
		int touching = -1;
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			if (token.offset > offset)
				break;
			if (offset < token.end())
				return i;
			if (offset == token.end())
				touching = i;
		}
		return touching;
	}

	/** The event that holds the token, or null. */
	public EventBlock eventOf(int index) {
		for (EventBlock event : events)
			if (index >= event.first && index <= event.last)
				return event;
		return null;
	}

	public EventBlock findEvent(String label) {
		for (EventBlock event : events)
			if (label.equals(event.label))
				return event;
		return null;
	}

	/**
	 * True for names that are not formula identifiers: the component name, the names listed by
	 * the component's refines, sees and extends clauses, event labels and abstract event names.
	 */
	public boolean isStructuralName(int index) {
		return structuralNames.contains(Integer.valueOf(index));
	}

	/** The name without its trailing prime. */
	public static String unprimed(String name) {
		return name.endsWith("'") ? name.substring(0, name.length() - 1) : name;
	}

	private static boolean isIdentifierPart(char c) {
		return Character.isJavaIdentifierPart(c) || c == '\'';
	}

	private void scan(String text) {
		int i = 0;
		int length = text.length();
		while (i < length) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (text.startsWith("//", i)) {
				while (i < length && text.charAt(i) != '\n' && text.charAt(i) != '\r')
					i++;
			} else if (text.startsWith("/*", i)) {
				int end = text.indexOf("*/", i + 2);
				i = end < 0 ? length : end + 2;
			} else if (isIdentifierPart(c) || c == '@' && i + 1 < length && isIdentifierPart(text.charAt(i + 1))) {
				int start = c == '@' ? i + 1 : i;
				int end = start;
				while (end < length && isIdentifierPart(text.charAt(end)))
					end++;
				tokens.add(new Token(c == '@' ? Kind.LABEL : Kind.IDENTIFIER, text.substring(start, end), start));
				i = end;
			} else {
				tokens.add(new Token(Kind.SYMBOL, String.valueOf(c), i));
				i++;
			}
		}
	}

	private boolean isKeyword(int index, String keyword) {
		Token token = tokens.get(index);
		return token.kind == Kind.IDENTIFIER && keyword.equals(token.text);
	}

	private boolean isKeyword(int index) {
		Token token = tokens.get(index);
		return token.kind == Kind.IDENTIFIER && KEYWORDS.contains(token.text);
	}

	private void findStructure() {
		int i = 0;
		while (i < tokens.size()) {
			if (isKeyword(i, "event")) {
				i = readEvent(i);
			} else if ((isKeyword(i, "machine") || isKeyword(i, "context")) && i + 1 < tokens.size()
					&& !isKeyword(i + 1)) {
				structuralNames.add(Integer.valueOf(i + 1));
				i += 2;
			} else if (isKeyword(i, "refines") || isKeyword(i, "sees") || isKeyword(i, "extends")) {
				i = readNames(i + 1, tokens.size(), structuralNames);
			} else {
				i++;
			}
		}
	}

	/**
	 * Collects the identifiers from the index up to the next keyword or the limit and returns the
	 * index where it stopped.
	 */
	private int readNames(int from, int limit, Collection<Integer> names) {
		int i = from;
		for (; i < limit && !isKeyword(i); i++)
			if (tokens.get(i).kind == Kind.IDENTIFIER)
				names.add(Integer.valueOf(i));
		return i;
	}

	/**
	 * Reads the event whose keyword is at the index and returns the index after it.
	 */
	private int readEvent(int first) {
		int last = tokens.size() - 1;
		for (int i = first + 1; i < tokens.size(); i++) {
			if (isKeyword(i, "end")) {
				last = i;
				break;
			}
			if (isKeyword(i, "event")) {
				last = i - 1;
				break;
			}
		}
		boolean labelled = first + 1 <= last && tokens.get(first + 1).kind == Kind.IDENTIFIER
				&& !isKeyword(first + 1);
		EventBlock event = new EventBlock(first, last, labelled ? tokens.get(first + 1).text : null);
		if (labelled)
			structuralNames.add(Integer.valueOf(first + 1));
		for (int i = first + 1; i < last; i++) {
			if (isKeyword(i, "any") || isKeyword(i, "refines") || isKeyword(i, "extends")) {
				i = readNames(i + 1, last, isKeyword(i, "any") ? event.parameters : event.references) - 1;
			}
		}
		structuralNames.addAll(event.references);
		events.add(event);
		return last + 1;
	}
}
