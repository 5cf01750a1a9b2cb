// Stand-in for the proof platform: reads the elements of a machine or context from its text, as
// the editor shows it. A "//" comment on an element's own line is that element's comment.
package org.gallavan.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * Builds the elements that the roots hand out by scanning the text into words and labels, then
 * filing each one under the last clause or event section keyword before it. Keywords such as
 * theorem, convergent or anticipated set no attribute here and are dropped, while the platform
 * records them on the stored element.
 */
final class ComponentText {

	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("machine",
			"context", "refines", "sees", "extends", "variables", "invariants", "theorem", "variant",
			"events", "event", "convergent", "anticipated", "ordinary", "any", "where", "when",
			"with", "then", "begin", "end", "sets", "constants", "axioms"));

	/** A word or a label ("@name", kept without "@"), with its line. */
	private static final class Word {
		final String text;
		final boolean label;
		final int line;

		Word(String text, boolean label, int line) {
			this.text = text;
			this.label = label;
			this.line = line;
		}
	}

	String comment;
	final List<Reference> refines = new ArrayList<Reference>();
	final List<Reference> sees = new ArrayList<Reference>();
	final List<Reference> extendsClauses = new ArrayList<Reference>();
	final List<Element> variables = new ArrayList<Element>();
	final List<Element> constants = new ArrayList<Element>();
	final List<Element> sets = new ArrayList<Element>();
	/** Invariants of a machine, axioms of a context. */
	final List<Element> labelled = new ArrayList<Element>();
	final List<EventElement> events = new ArrayList<EventElement>();

	private final IFile file;
	private final List<Word> words = new ArrayList<Word>();
	private final Map<Integer, String> lineComments = new HashMap<Integer, String>();

	ComponentText(IFile file, String text) {
		this.file = file;
		scan(text);
		read();
	}

	private static boolean isWordPart(char c) {
		return Character.isJavaIdentifierPart(c) || c == '\'';
	}

	private void scan(String text) {
		int line = 0;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '\n') {
				line++;
				i++;
			} else if (text.startsWith("//", i)) {
				int end = text.indexOf('\n', i);
				end = end < 0 ? text.length() : end;
				String comment = text.substring(i + 2, end).trim();
				if (comment.length() > 0)
					lineComments.put(Integer.valueOf(line), comment);
				i = end;
			} else if (text.startsWith("/*", i)) {
				int end = text.indexOf("*/", i + 2);
				end = end < 0 ? text.length() : end + 2;
				for (int j = i; j < end; j++)
					if (text.charAt(j) == '\n')
						line++;
				i = end;
			} else if (isWordPart(c) || c == '@') {
				int start = c == '@' ? i + 1 : i;
				int end = start;
				while (end < text.length() && isWordPart(text.charAt(end)))
					end++;
				if (end > start)
					words.add(new Word(text.substring(start, end), c == '@', line));
				i = Math.max(end, i + 1);
			} else {
				i++;
			}
		}
	}

	private boolean isKeyword(int index, String keyword) {
		return index < words.size() && !words.get(index).label
				&& keyword.equals(words.get(index).text);
	}

	private String commentOf(Word word) {
		return lineComments.get(Integer.valueOf(word.line));
	}

	private void read() {
		String clause = null;
		EventElement event = null;
		String section = null;
		for (int i = 0; i < words.size(); i++) {
			Word word = words.get(i);
			if (word.label) {
				String path = (event == null ? "" : event.name) + "/" + word.text;
				Element element = new Element(file, path, word.text, commentOf(word));
				if (event == null && ("invariants".equals(clause) || "axioms".equals(clause)))
					labelled.add(element);
				else if ("where".equals(section) || "when".equals(section))
					event.guards.add(element);
				else if ("with".equals(section))
					event.witnesses.add(element);
				else if ("then".equals(section) || "begin".equals(section))
					event.actions.add(element);
				continue;
			}
			String text = word.text;
			if (event != null) {
				if ("end".equals(text)) {
					event = null;
					continue;
				}
				if (!"event".equals(text)) {
					if (KEYWORDS.contains(text))
						section = text;
					else if ("any".equals(section))
						event.parameters.add(new Element(file, event.name + "/parameter " + text, text,
								commentOf(word)));
					else if ("refines".equals(section) || "extends".equals(section))
						event.refines.add(new Reference(file, event.name + "/refines " + text, text));
					continue;
				}
			}
			if ("event".equals(text)) {
				// An event without a label gets none of its own elements.
				boolean labelled = i + 1 < words.size() && !words.get(i + 1).label
						&& !KEYWORDS.contains(words.get(i + 1).text);
				event = new EventElement(file, labelled ? words.get(i + 1).text : null, commentOf(word));
				if (labelled) {
					events.add(event);
					i++;
				}
				section = null;
			} else if (isKeyword(i, "machine") || isKeyword(i, "context")) {
				comment = commentOf(word);
				i++;
			} else if (KEYWORDS.contains(text)) {
				if (!"theorem".equals(text) && !"convergent".equals(text)
						&& !"anticipated".equals(text) && !"ordinary".equals(text))
					clause = text;
			} else if ("refines".equals(clause)) {
				refines.add(new Reference(file, "refines " + text, text));
			} else if ("sees".equals(clause)) {
				sees.add(new Reference(file, "sees " + text, text));
			} else if ("extends".equals(clause)) {
				extendsClauses.add(new Reference(file, "extends " + text, text));
			} else if ("variables".equals(clause)) {
				variables.add(new Element(file, "variable " + text, text, commentOf(word)));
			} else if ("constants".equals(clause)) {
				constants.add(new Element(file, "constant " + text, text, commentOf(word)));
			} else if ("sets".equals(clause)) {
				sets.add(new Element(file, "set " + text, text, commentOf(word)));
			}
		}
	}
}
