package org.gallavan.texteditor.ui.editor.folding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the foldable regions (events, Event-B clauses and comments) in a text
 * document. The analysis is purely textual, it ignores parsing errors so the
 * folding works while the user is editing.
 * 
 * <p>
 * The regions are identified by a key that stays stable across document changes
 * (event name -&gt; "event:name", clause keyword -&gt; "clause:xxx", n-th
 * comment -&gt; "comment:n"), so the collapsed state of a clause survives the
 * editing of other parts of the file.
 */
public final class FoldingRegionFinder {

	/**
	 * The kind of a folding region.
	 */
	public enum Kind {
		CLAUSE, EVENT, COMMENT
	}

	/**
	 * A foldable region of the document.
	 */
	public static final class Region {

		public final Kind kind;

		/**
		 * A key that is stable across document changes, so the fold state of a
		 * clause survives the editing of other parts of the file.
		 */
		public final String key;

		/**
		 * The offset of the first line of the region.
		 */
		public final int offset;

		public final int length;

		Region(Kind kind, String key, int offset, int length) {
			this.kind = kind;
			this.key = key;
			this.offset = offset;
			this.length = length;
		}

		@Override
		public String toString() {
			return key + "[" + offset + "," + length + "]";
		}
	}

	/**
	 * The Event-B clause keywords that are folded as a unit.
	 */
	private static final Set<String> CLAUSES = new HashSet<String>(
			Arrays.asList("refines", "sees", "extends", "variables",
					"invariants", "variant", "events", "sets", "constants",
					"axioms"));

	/**
	 * A maximal run of identifier characters that is not a label.
	 */
	private static final class Word {
		final String text;

		final int offset;

		Word(String text, int offset) {
			this.text = text;
			this.offset = offset;
		}

		int end() {
			return offset + text.length();
		}
	}

	private final String text;

	private final int[] lineStarts;

	private final List<Word> words = new ArrayList<Word>();

	private final List<int[]> comments = new ArrayList<int[]>();

	private final List<Region> regions = new ArrayList<Region>();

	private final Map<String, Integer> usedKeys = new HashMap<String, Integer>();

	private FoldingRegionFinder(String text) {
		this.text = text;
		this.lineStarts = computeLineStarts(text);
	}

	/**
	 * Computes the foldable regions for the given document text.
	 * 
	 * @param text
	 *            the document text
	 * @return the foldable regions, keyed uniquely
	 */
	public static List<Region> findRegions(String text) {
		FoldingRegionFinder finder = new FoldingRegionFinder(text);
		finder.scan();
		finder.computeStructure();
		finder.computeComments();
		return finder.regions;
	}

	/**
	 * Collects the block comments and maximal identifier words. Line comments
	 * and punctuation are skipped; labels (@id) are not structural.
	 */
	private void scan() {
		int cnt = text.length();
		int i = 0;
		while (i < cnt) {
			char c = text.charAt(i);
			// Words inside line and block comments never reach the word list, so keywords in
			// comments do not open or close regions.
			if (c == '/' && i + 1 < cnt && text.charAt(i + 1) == '/') {
				// line comment
				while (i < cnt && text.charAt(i) != '\n'
						&& text.charAt(i) != '\r') {
					i++;
				}
			} else if (c == '/' && i + 1 < cnt && text.charAt(i + 1) == '*') {
				// block comment
				int end = text.indexOf("*/", i + 2);
				// An unterminated block comment runs to the end of the text.
				int to = end < 0 ? cnt : end + 2;
				comments.add(new int[] { i, to });
				i = to;
			} else if (isIdentifierPart(c)) {
				int start = i;
				while (i < cnt && isIdentifierPart(text.charAt(i))) {
					i++;
				}
				// skip labels (@id)
				boolean label = start > 0 && text.charAt(start - 1) == '@';
				if (!label) {
					words.add(new Word(text.substring(start, i), start));
				}
			} else {
				i++;
			}
		}
	}

	/**
	 * Builds the regions of the clauses and events. A clause extends up to the
	 * next clause keyword or end keyword outside of an event, an event up to
	 * its end keyword or the next event.
	 */
	private void computeStructure() {
		Word openClause = null;
		Word openEvent = null;
		String eventName = null;
		// While an event is open, clause keywords are ignored. The clause opened before it
		// (usually "events") stays open until a clause keyword or "end" appears outside any event.
		for (int i = 0; i < words.size(); i++) {
			Word word = words.get(i);
			String kw = word.text;
			if (openEvent != null) {
				// only an end keyword or the next event closes the region of
				// the event
				if ("end".equals(kw)) {
					// Passing the offset of the next word or comment as next drops the "end" line
					// from the fold when code follows "end" on that line.
					addRegion(Kind.EVENT, "event:" + eventName, openEvent.offset,
							word.end(), nextOffset(i));
					openEvent = null;
					continue;
				}
				if (!"event".equals(kw)) {
					continue;
				}
				// an event without end: close it at the start of the new event
				addRegion(Kind.EVENT, "event:" + eventName, openEvent.offset,
						contentEnd(eventStart(i)), eventStart(i));
				openEvent = null;
			}
			if ("event".equals(kw)) {
				// The offset includes any status keywords before "event", so they fold together
				// with the event.
				openEvent = new Word(kw, eventStart(i));
				// The name is the following word. A trailing "event" with no name gets the key
				// "event:".
				eventName = i + 1 < words.size() ? words.get(i + 1).text : "";
			} else if (CLAUSES.contains(kw) || "end".equals(kw)) {
				// "end" also closes the open clause
				if (openClause != null) {
					addRegion(Kind.CLAUSE, "clause:" + openClause.text,
							openClause.offset, contentEnd(word.offset),
							word.offset);
				}
				// machines end with "end", so the area after it has no region
				openClause = "end".equals(kw) ? null : word;
			}
		}
		// an unfinished event extends to the end of the file
		if (openEvent != null) {
			addRegion(Kind.EVENT, "event:" + eventName, openEvent.offset,
					contentEnd(text.length()), -1);
		}
		// the last clause extends to the end of the file
		if (openClause != null) {
			addRegion(Kind.CLAUSE, "clause:" + openClause.text,
					openClause.offset, contentEnd(text.length()), -1);
		}
	}

	/**
	 * Returns the offset where an event starts, including its preceding status
	 * keywords (convergent, anticipated, ordinary).
	 */
	private int eventStart(int eventIndex) {
		int event = words.get(eventIndex).offset;
		for (int i = eventIndex - 1; i >= 0; i--) {
			String kw = words.get(i).text;
			if ("convergent".equals(kw) || "anticipated".equals(kw)
					|| "ordinary".equals(kw)) {
				event = words.get(i).offset;
			} else {
				break;
			}
		}
		return event;
	}

	/**
	 * Builds the regions of the block comments. If code follows a comment on
	 * its last line, that line is left out of the region.
	 */
	private void computeComments() {
		int n = 0;
		for (int[] comment : comments) {
			// The comment's last line is excluded only when code follows the comment on that line.
			// A comment that reaches the end of the text has nothing after it.
			int displayOffset = comment[1] < text.length() ? firstNonWhitespaceOnLine(comment[1])
					: -1;
			addRegion(Kind.COMMENT, "comment:" + (n++), comment[0], comment[1],
					displayOffset);
		}
	}

	/**
	 * Returns the offset of the first non-whitespace character at or after the
	 * offset on the same line, or -1 if the rest of the line is blank.
	 */
	private int firstNonWhitespaceOnLine(int offset) {
		for (int i = offset; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r') {
				return -1;
			}
			if (!Character.isWhitespace(c)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the offset of the next word or comment after the word, or -1 if
	 * none.
	 */
	private int nextOffset(int wordIndex) {
		int next = wordIndex + 1 < words.size() ? words.get(wordIndex + 1).offset
				: -1;
		for (int[] comment : comments) {
			// Comments are stored in text order, so the first comment starting after the word is
			// the nearest one. This is why breaking out of the loop is correct.
			if (comment[0] > words.get(wordIndex).offset
					&& (next < 0 || comment[0] < next)) {
				next = comment[0];
				break;
			}
		}
		return next;
	}

	/**
	 * Returns the offset one past the last non-whitespace character before the
	 * offset.
	 */
	private int contentEnd(int offset) {
		int i = Math.min(offset, text.length());
		while (i > 0 && Character.isWhitespace(text.charAt(i - 1))) {
			i--;
		}
		return i;
	}

	/**
	 * Adds a region covering whole lines from the line of start to the line of
	 * end. The end line is left out if next starts on it; regions that would
	 * not span more than one line are skipped.
	 */
	private void addRegion(Kind kind, String key, int start, int end, int next) {
		// Empty or inverted ranges produce no region.
		if (end <= start) {
			return;
		}
		int startLine = lineOf(start);
		// end is exclusive, so end - 1 gives the line of the last character.
		int endLine = lineOf(end - 1);
		if (next >= 0 && lineOf(next) == endLine) {
			endLine--;
		}
		// Regions that span only one line are not foldable and are skipped.
		if (endLine <= startLine) {
			return;
		}
		int from = lineStarts[startLine];
		// The region ends at the start of the next line, so it includes the end line's line
		// terminator. On the last line it ends at the text length.
		int to = endLine + 1 < lineStarts.length ? lineStarts[endLine + 1]
				: text.length();
		regions.add(new Region(kind, uniqueKey(key), from, to - from));
	}

	/**
	 * Makes the key unique, so several comments or events with the same name
	 * each get their own region.
	 */
	private String uniqueKey(String key) {
		Integer count = usedKeys.get(key);
		usedKeys.put(key, count == null ? 1 : count + 1);
		// Repeated keys are numbered in order. Example: "comment:0", then "comment:0#1", then
		// "comment:0#2".
		return count == null ? key : key + "#" + count;
	}

	/**
	 * Returns the index of the line that contains the offset.
	 */
	private int lineOf(int offset) {
		int line = Arrays.binarySearch(lineStarts, offset);
		if (line < 0) {
			// For an offset between line starts, binarySearch returns -(insertion point) - 1, so
			// this yields the preceding line. Example: starts [0,5,9] and offset 7 give -3, then
			// line 1.
			line = -line - 2;
		}
		return Math.max(0, line);
	}

	/**
	 * Computes the offsets of all line starts.
	 */
	private static int[] computeLineStarts(String text) {
		List<Integer> starts = new ArrayList<Integer>();
		starts.add(0);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// "\r\n" counts as one line break, and a lone "\r" also counts as a break.
			if (c == '\r') {
				if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				starts.add(i + 1);
			} else if (c == '\n') {
				starts.add(i + 1);
			}
		}
		int[] result = new int[starts.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = starts.get(i);
		}
		return result;
	}

	private static boolean isIdentifierPart(char c) {
		return Character.isJavaIdentifierPart(c) || c == '\'';
	}

}
