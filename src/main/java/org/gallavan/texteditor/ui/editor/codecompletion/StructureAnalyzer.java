package org.gallavan.texteditor.ui.editor.codecompletion;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gallavan.texttools.Constants;

/**
 * Purely textual analysis of Event-B context/machine source, used by the
 * auto-completion assistant. Nothing here depends on the AST: all lookups work
 * on the raw document text (possibly truncated at the cursor) based on word
 * boundaries, so they stay available even in the presence of syntax errors.
 */
public final class StructureAnalyzer {

	/**
	 * All structural keywords known to the text tools.
	 */
	private static final Set<String> KEYWORDS = new HashSet<String>(
			Arrays.asList(Constants.structural_keywords));

	/** Keywords whose following comma-separated list references other machines. */
	private static final Set<String> REFERENCE_KEYWORDS = new HashSet<String>(
			Arrays.asList("sees", "refines", "extends"));

	private static final Pattern EVENT_PATTERN = keywordPattern("event");

	private StructureAnalyzer() {
		// utility class
	}

	private static Pattern keywordPattern(String keyword) {
		// The lookarounds treat letters, digits, underscore and the prime as word characters, so
		// "event" does not match inside "events", "myevent" or "event'".
		return Pattern.compile("(?<![\\w'])" + Pattern.quote(keyword)
				+ "(?![\\w'])");
	}

	private static boolean isIdentifierPart(char c) {
		return Character.isJavaIdentifierPart(c) || c == '\'';
	}

	/**
	 * Searches backwards from offset for the reference keyword (sees, refines,
	 * extends) whose comma-separated list encloses the offset, skipping over
	 * identifiers, whitespace and commas.
	 * 
	 * @param offset
	 *            a position inside the document text
	 * @return the reference keyword, or null if the previous keyword is not a
	 *         reference keyword, or if no keyword is found within a safe number
	 *         of steps
	 */
	public static String findReferenceKeyword(String text, int offset) {
		// Offsets past the end are clamped to the text length, so the charAt calls below stay in
		// range.
		int pos = Math.min(offset, text.length());
		// Each pass consumes one word of the list. After 50 words without reaching a keyword, the
		// search gives up and returns null.
		for (int steps = 0; steps < 50; steps++) {
			while (pos > 0
					&& (Character.isWhitespace(text.charAt(pos - 1)) || text
							.charAt(pos - 1) == ',')) {
				pos--;
			}
			int end = pos;
			while (pos > 0 && isIdentifierPart(text.charAt(pos - 1))) {
				pos--;
			}
			// Any other character directly before the cursor, such as punctuation or the start of
			// the text, means the offset is not inside a reference list.
			if (end == pos) {
				// previous token reached does not belong to a reference list
				return null;
			}
			String word = text.substring(pos, end);
			if (REFERENCE_KEYWORDS.contains(word)) {
				return word;
			}
			// Example: "variables x, y" returns null at "variables" instead of searching on to an
			// earlier "sees".
			if (KEYWORDS.contains(word)) {
				// another keyword ends the reference list
				return null;
			}
		}
		return null;
	}

	/**
	 * Returns the last maximal identifier that ends before offset, skipping
	 * whitespace.
	 * 
	 * @param offset
	 *            a position inside the document text
	 * @return the previous word, or null if the previous character does not
	 *         start a word
	 */
	public static String previousWord(String text, int offset) {
		int pos = Math.min(offset, text.length());
		while (pos > 0 && Character.isWhitespace(text.charAt(pos - 1))) {
			pos--;
		}
		int end = pos;
		while (pos > 0 && isIdentifierPart(text.charAt(pos - 1))) {
			pos--;
		}
		return end > pos ? text.substring(pos, end) : null;
	}

	/**
	 * Determines the label prefix to suggest for a label declaration at
	 * offset, based on the section the cursor is currently in.
	 * 
	 * @param offset
	 *            a position inside the document text
	 * @return "inv", "axm", "grd" or "act", or null if the label does not
	 *         belong to a labeled section (variant, witness, refines, ...)
	 */
	public static String labelPrefixForSection(String text, int offset) {
		String section = findCurrentSection(text, offset);
		if (section == null) {
			return null;
		}
		if ("invariants".equals(section)) {
			return "inv";
		}
		if ("axioms".equals(section)) {
			return "axm";
		}
		// guards follow "where" or "when", actions follow "then" or "begin"
		if ("where".equals(section) || "when".equals(section)) {
			return "grd";
		}
		if ("then".equals(section) || "begin".equals(section)) {
			return "act";
		}
		return null;
	}

	/**
	 * Finds the Event-B section keyword that is currently active at offset,
	 * i.e. the last section header before the offset. Labels (@id) are not
	 * considered as section headers.
	 * 
	 * @param offset
	 *            a position inside the document text
	 * @return the section keyword, or null if no section was found
	 */
	static String findCurrentSection(String text, int offset) {
		int pos = Math.min(offset, text.length());
		while (pos > 0) {
			// All non-identifier characters, including punctuation and '@', are skipped, so every
			// word before the offset is checked.
			while (pos > 0 && !isIdentifierPart(text.charAt(pos - 1))) {
				pos--;
			}
			int end = pos;
			while (pos > 0 && isIdentifierPart(text.charAt(pos - 1))) {
				pos--;
			}
			if (end > pos) {
				String word = text.substring(pos, end);
				// A word directly preceded by '@' is a label. A label named after a keyword must
				// not count as a section header.
				boolean isLabel = pos > 0 && text.charAt(pos - 1) == '@';
				// "theorem" is a keyword but does not start a section, so the search continues
				// past it to the enclosing section.
				if (!isLabel && KEYWORDS.contains(word)
						&& !"theorem".equals(word)) {
					return word;
				}
			}
		}
		return null;
	}

	/**
	 * Determines the next label number for the given prefix (inv, axm, grd,
	 * act). Only the enclosing event is considered for grd/act labels.
	 * 
	 * @param offset
	 *            a position inside the document text
	 * @param labelPrefix
	 *            the label prefix (inv, axm, grd or act)
	 * @return one greater than the highest existing prefix-number label in the
	 *         relevant scope
	 */
	public static int nextLabelNumber(String text, int offset,
			String labelPrefix) {
		int scopeStart = 0;
		int scopeEnd = text.length();
		if ("grd".equals(labelPrefix) || "act".equals(labelPrefix)) {
			Matcher m = EVENT_PATTERN.matcher(text);
			while (m.find()) {
				// The scope runs from the last "event" before the offset to the first "event" at
				// or after it. Before the first event, scopeStart stays 0.
				if (m.start() >= offset) {
					scopeEnd = m.start();
					break;
				}
				scopeStart = m.start();
			}
		}
		Pattern pattern = Pattern.compile("@" + Pattern.quote(labelPrefix)
				+ "(\\d+)(?![\\w'])");
		Matcher m = pattern.matcher(text.substring(scopeStart, scopeEnd));
		int max = 0;
		while (m.find()) {
			try {
				max = Math.max(max, Integer.parseInt(m.group(1)));
			} catch (NumberFormatException e) {
				// ignore label numbers that do not fit into an int
			}
		}
		return max + 1;
	}

	/**
	 * @param offset
	 *            a position inside the document text
	 * @return true iff the first events keyword precedes the offset
	 */
	public static boolean isInEventsSection(String text, int offset) {
		Matcher m = keywordPattern("events").matcher(text);
		// Only the first "events" keyword is checked. A missing keyword gives false.
		return m.find() && m.start() < offset;
	}

	/**
	 * Searches the text for "refines" clauses and collects all machine names
	 * referenced there. Names after the events keyword (refined events) are
	 * ignored.
	 */
	public static Set<String> findRefinedMachines(String text) {
		Set<String> machines = new LinkedHashSet<String>();
		Matcher events = keywordPattern("events").matcher(text);
		// only the header before the events keyword refers to machines
		String header = events.find() ? text.substring(0, events.start())
				: text;
		Pattern clause = Pattern
				.compile("(?<![\\w'])refines\\s+([\\w']+)");
		Matcher m = clause.matcher(header);
		while (m.find()) {
			machines.add(m.group(1));
		}
		return machines;
	}

	/**
	 * Searches the text for declared event names (event &lt;name&gt;).
	 */
	public static Set<String> findEventNames(String text) {
		Set<String> names = new LinkedHashSet<String>();
		Pattern pattern = Pattern
				.compile("(?<![\\w'])event\\s+([\\w']+)");
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			names.add(m.group(1));
		}
		return names;
	}

}
