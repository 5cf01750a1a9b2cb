/*
 * Finds where a declaration name is written in Event-B source text, choosing a search by
 * declaration kind. Variables, constants and carrier sets are the first matching word after their
 * section keyword, before the next structural keyword or event clause word. Parameters use the
 * same scan, limited to the "any" clause of the named event's body. Events match the label after
 * "event", and machines and contexts use the component name found by ComponentNameUtil.
 */
package org.gallavan.texteditor.ui.editor.navigation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.gallavan.texteditor.ui.editor.hover.HoverIndex;
import org.gallavan.texttools.ComponentNameUtil;
import org.gallavan.texttools.Constants;

/**
 * Finds declaration positions (name regions) in Event-B source text: the
 * source-scan based part of the "Open Declaration" navigation.
 */
public final class DeclarationLocator {
	
	private static final Set<String> KEYWORDS = new HashSet<String>(
			Arrays.asList(Constants.structural_keywords));
	private static final Set<String> EVENT_SECTIONS = new HashSet<String>(
			Arrays.asList("where", "when", "with", "then", "begin", "end"));
	private static final Pattern WORD = Pattern
			.compile("(?<![\\w'@])[\\w']+(?![\\w'])");
	
	private DeclarationLocator() {
		// utility class
	}

	public static IRegion find(String text, HoverIndex.Declaration.Kind kind, String name,
			String event) {
		switch (kind) {
		case VARIABLE:
			return findInSection(text, "variables", name, 0, text.length());
		case CONSTANT:
			return findInSection(text, "constants", name, 0, text.length());
		case CARRIER_SET:
			return findInSection(text, "sets", name, 0, text.length());
		case PARAMETER: {
			IRegion eventRegion = findEventRegion(text, event);
			if (eventRegion == null) {
				return null;
			}
			return findInSection(text, "any", name,
					eventRegion.getOffset(),
					eventRegion.getOffset() + eventRegion.getLength());
		}
		case EVENT: {
			Matcher m = eventPattern(name).matcher(text);
			// Returns the first "event <name>" occurrence, pointing at the name only, not the
			// keyword.
			return m.find() ? new Region(m.start(1), name.length()) : null;
		}
		case MACHINE:
		case CONTEXT: {
			ComponentNameUtil.NameInfo info = ComponentNameUtil
					.findComponentName(text);
			// Falls back to an empty region at the start of the text, so callers always get a
			// position for a component.
			return info != null ? new Region(info.offset, info.getLength())
					: new Region(0, 0);
		}
		default:
			return null;
		}
	}

	private static Pattern eventPattern(String label) {
		return Pattern.compile("(?<![\\w'])event\\s+(" + Pattern.quote(label)
				+ ")(?![\\w'])");
	}

	private static IRegion findEventRegion(String text, String label) {
		if (label == null) {
			return null;
		}
		Matcher m = eventPattern(label).matcher(text);
		if (!m.find()) {
			return null;
		}
		// the body runs until the next "event" keyword or the end of the text
		Matcher next = Pattern.compile("(?<![\\w'])event\\s").matcher(text);
		int end = next.find(m.end()) ? next.start() : text.length();
		return new Region(m.start(), end - m.start());
	}

	/**
	 * A scan switched on by the section word and off by any structural keyword or event clause
	 * word. In "variables x y invariants ...", searching for y switches on at "variables" and
	 * matches at y; a name that occurs only after "invariants" is not found. The name is compared
	 * before the state changes, so a name equal to the section word can match only while the scan
	 * is already on.
	 */
	private static IRegion findInSection(String text, String section,
			String name, int from, int to) {
		Matcher m = WORD.matcher(text);
		m.region(from, to);
		boolean inside = false;
		while (m.find()) {
			String word = m.group();
			if (inside && word.equals(name)) {
				return new Region(m.start(), word.length());
			}
			if (word.equals(section)) {
				inside = true;
			} else if (inside && (KEYWORDS.contains(word)
					|| EVENT_SECTIONS.contains(word))) {
				inside = false;
			}
		}
		return null;
	}
}
