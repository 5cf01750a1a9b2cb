package org.gallavan.texteditor.ui.editor.occurrences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.gallavan.texteditor.ui.editor.refactoring.EventBTokens;
import org.gallavan.texttools.Constants;

/**
 * Text based notion of identifier binding for Event-B formulas. It is
 * used by the occurrence marker to decide which binder, if any, an
 * identifier occurrence denotes:
 * <ul>
 *    <li>the identifiers bound by a quantifier or comprehension binder are
 *    the ones listed between the binder and the first {@code .} or
 *    {@code &middot;} "DOT"</li>
 *    <li>the scope of a binder extends to the end of its enclosing
 *    brackets, or to the end of the formula</li>
 *    <li>for a lambda ({@code \u03bb}), quantified union ({@code \u22c3}),
 *    quantified intersection ({@code \u22c2}) or {@code %}, the scope
 *    ends at the first predicate operator following the expression part
 *    after the "MID" delimiter</li>
 *    <li>the bound identifiers of a set comprehension are bound
 *    inside the braces</li>
 * </ul>
 */
public final class BoundIdentifiers {

	/**
	 * Each of these characters starts a binding attempt. It is dropped unless only an identifier
	 * list comes before a DOT, so infix "%" as in "a % b + c" records nothing.
	 */
	private static final String BINDERS = "\u2200\u2203\u03BB\u22C3\u22C2!#%";
	private static final String EXPRESSION_BINDERS = "\u03BB\u22C3\u22C2%";
	private static final String DOTS = "\u00B7.";
	private static final String PREDICATE_OPERATORS =
			"=\u2260\u2208\u2209\u2282\u2284\u2286\u2288<>\u2264\u2265\u2227\u2228"
					+ "\u21D2\u21D4\u00AC&:";
	/**
	 * Separates the pattern part of a lambda or quantified union or intersection from its
	 * expression part. A lone '|' counts the same way in endOfExpression.
	 */
	private static final char MID = '\u2223';

	/** A set of identifiers bound in a region by one binder. */
	public static final class Binding {
		/** The bound identifier names. */
		final Set<String> names;
		/** The start offset of the region, included. */
		final int start;
		/** The end offset of the region, excluded. */
		final int end;

		Binding(Set<String> names, int start, int end) {
			this.names = names;
			this.start = start;
			this.end = end;
		}

		boolean contains(int offset) {
			return offset >= start && offset < end;
		}
	}

	/**
	 * Only structural keywords split formulas here; formula keywords stay inside a formula.
	 */
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(Constants.structural_keywords));

	private final char[] chars;
	private final TreeSet<Integer> formulaEnds = new TreeSet<Integer>();
	private final List<Binding> bindings = new ArrayList<Binding>();

	/**
	 * Creates the binding map of the given text.
	 * 
	 * @param text
	 *            the document text.
	 * @param tokens
	 *            the tokens of {@code text}.
	 */
	public BoundIdentifiers(String text, EventBTokens tokens) {
		this.chars = maskComments(text);
		for (EventBTokens.Token token : tokens.getTokens()) {
			// formulaEnds holds both ends and starts: higher() gives the end after a binder and
			// lower() the start before it.
			if (token.kind == EventBTokens.Kind.LABEL) {
				/* labels terminate the previous formula */
				formulaEnds.add(token.offset - 1);
			} else if (KEYWORDS.contains(token.text)) {
				// A keyword token both ends the previous formula and starts the next one.
				formulaEnds.add(token.offset);
			}
		}
		for (int i = 0; i < chars.length; ++i) {
			final char c = chars[i];
			if (BINDERS.indexOf(c) >= 0) {
				addBinding(i, i + 1, false);
			} else if (c == '{') {
				// A '{' is only a comprehension when identifiers and a DOT follow. Its names are
				// bound up to the matching '}'.
				addBinding(i, i + 1, true);
			}
		}
	}

	/**
	 * Returns the enclosing binding of the given identifier occurrence.
	 * 
	 * @param name
	 *            the identifier name.
	 * @param offset
	 *            the offset of the occurrence.
	 * @return the enclosing binding, or {@code null} if the
	 *         identifier has no enclosing binding.
	 */
	public Binding bindingOf(String name, int offset) {
		Binding result = null;
		for (Binding binding : bindings) {
			if (binding.contains(offset) && binding.names.contains(name)) {
				/* the innermost (latest started) binder wins */
				if (result == null || binding.start > result.start) {
					result = binding;
				}
			}
		}
		return result;
	}

	private void addBinding(int binder, int listStart, boolean isComprehension) {
		/* find the "DOT" or the case where the quantified identifier is
		 * followed by something that is not plain identifiers (this is not
		 * a binder then : in particular the binder "%" is also infix
		 * division ...) */
		int dot = -1;
		for (int i = listStart; i < chars.length; ++i) {
			final char c = chars[i];
			if (DOTS.indexOf(c) >= 0) {
				dot = i;
				break;
			}
			if (!isIdentifierPart(c) && !Character.isWhitespace(c)
					&& c != ',' && c != '\u21A6' && c != '(' && c != ')'
					&& c != '|' && c != '-' && c != '>') {
				return;
			}
		}
		if (dot < 0) {
			return;
		}

		final Set<String> names = new LinkedHashSet<String>();
		int i = listStart;
		while (i < dot) {
			if (isIdentifierPart(chars[i])) {
				final int start = i;
				while (i < dot && isIdentifierPart(chars[i])) {
					++i;
				}
				names.add(new String(chars, start, i - start));
			} else {
				++i;
			}
		}
		if (names.isEmpty()) {
			return;
		}

		final Integer next = formulaEnds.higher(binder);
		// Without a later formula end, the scope runs to the end of the text.
		final int formulaEnd = next != null ? next.intValue() : chars.length;
		int end;
		if (isComprehension) {
			end = closingBracket(binder, formulaEnd);
		} else {
			end = endOfEnclosingBrackets(binder, formulaEnd);
		}
		if (EXPRESSION_BINDERS.indexOf(chars[binder]) >= 0) {
			end = endOfExpression(dot + 1, end);
		}
		bindings.add(new Binding(names, binder, end));
	}

	private int endOfExpression(int start, int end) {
		int depth = 0;
		boolean inExpression = false;
		for (int i = start; i < end; ++i) {
			final char c = chars[i];
			if (isOpening(c)) {
				++depth;
			} else if (isClosing(c)) {
				--depth;
			} else if (depth == 0) {
				if (!inExpression) {
					// '|' is only a MID when it does not start the maplet "|->".
					inExpression = (c == MID)
							|| c == '|' && (i + 1 >= end || chars[i + 1] != '-');
				} else if (PREDICATE_OPERATORS.indexOf(c) >= 0
						&& !isMaplet(i)) {
					/* the first top level predicate operator after the
					 * expression ends the scope */
					return i;
				}
			}
		}
		return end;
	}

	private boolean isMaplet(int index) {
		return chars[index] == '>' && index >= 2 && chars[index - 1] == '-'
				&& chars[index - 2] == '|';
	}

	private int endOfEnclosingBrackets(int offset, int formulaEnd) {
		final Integer previous = formulaEnds.lower(offset);
		final int formulaStart = previous != null ? previous.intValue() : 0;
		int depth = 0;
		// Scans backwards to the innermost unmatched opening bracket, skipping balanced pairs.
		for (int i = offset - 1; i >= formulaStart; --i) {
			final char c = chars[i];
			if (isClosing(c)) {
				++depth;
			} else if (isOpening(c)) {
				if (depth == 0) {
					return closingBracket(i, formulaEnd);
				}
				--depth;
			}
		}
		return formulaEnd;
	}

	private int closingBracket(int open, int formulaEnd) {
		int depth = 0;
		// Starts on the opening bracket itself, so the depth is 1 after the first step.
		for (int i = open; i < formulaEnd; ++i) {
			final char c = chars[i];
			if (isOpening(c)) {
				++depth;
			} else if (isClosing(c)) {
				--depth;
				if (depth == 0) {
					return i + 1;
				}
			}
		}
		/* unclosed bracket : the binder scope extends up to the end of
		 * the formula */
		return formulaEnd;
	}

	private static boolean isOpening(char c) {
		return c == '(' || c == '[' || c == '{';
	}

	private static boolean isClosing(char c) {
		return c == ')' || c == ']' || c == '}';
	}

	private static boolean isIdentifierPart(char c) {
		// Primes are part of the name, so "x'" is read as one identifier.
		return Character.isJavaIdentifierPart(c) || c == '\'';
	}

	private static char[] maskComments(String text) {
		final char[] result = text.toCharArray();
		int i = 0;
		while (i < result.length) {
			if (result[i] == '/' && i + 1 < result.length
					&& result[i + 1] == '/') {
				while (i < result.length
						&& result[i] != '\n' && result[i] != '\r') {
					// Comment characters are replaced, not removed, so offsets still match
					// document offsets.
					result[i++] = ' ';
				}
			} else if (result[i] == '/' && i + 1 < result.length
					&& result[i + 1] == '*') {
				// Searching the original text gives the same result, since only earlier characters
				// were masked. An unclosed block comment masks up to the end.
				final int end = text.indexOf("*/", i + 2);
				final int stop = end < 0 ? result.length : end + 2;
				while (i < stop) {
					// Line breaks are kept inside block comments.
					if (result[i] != '\n' && result[i] != '\r') {
						result[i] = ' ';
					}
					++i;
				}
			} else {
				++i;
			}
		}
		return result;
	}

}
