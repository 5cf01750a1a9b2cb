package org.gallavan.texteditor.ui.editor.occurrences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.Position;
import org.gallavan.texteditor.ui.editor.refactoring.EventBTokens;
import org.gallavan.texttools.Constants;

/**
 * Computation of the occurrence positions of the identifier at a given offset,
 * for the "mark occurrences" feature. Occurrences are token based : a span
 * inside an identifier is not considered as an occurrence. When the identifier
 * is bound (by a quantifier or comprehension binder, or by an enclosing event
 * parameter declaration), only the occurrences of that binder are retained.
 */
public final class OccurrencesFinder {

	/**
	 * Formula keywords are excluded here too, so no keyword is ever marked.
	 */
	private static final Set<String> KEYWORDS = new HashSet<String>();

	static {
		KEYWORDS.addAll(Arrays.asList(Constants.structural_keywords));
		KEYWORDS.addAll(Arrays.asList(Constants.formula_keywords));
	}

	private OccurrencesFinder() {
		// utility
	}

	/**
	 * Computes the occurrence positions of the identifier at the given offset.
	 * 
	 * @param text
	 *            the document text.
	 * @param tokens
	 *            the tokens of {@code text}.
	 * @param offset
	 *            the offset of the caret.
	 * @return the identifier occurrence positions, empty if the caret is not
	 *         on an identifier.
	 */
	public static List<Position> find(String text, EventBTokens tokens,
			int offset) {
		final List<Position> result = new ArrayList<Position>();
		final int index = tokens.indexAt(offset);
		if (index < 0) {
			return result;
		}
		final EventBTokens.Token token = tokens.get(index);
		// Primes are stripped so "x" and "x'" match each other. Positions use the unprimed length,
		// so the prime is never highlighted.
		final String name = EventBTokens.unprimed(token.text);
		// Non identifiers, names in structural positions, keywords and names not starting with an
		// identifier start character give no occurrences.
		if (token.kind != EventBTokens.Kind.IDENTIFIER
				|| tokens.isStructuralName(index)
				|| name.length() == 0
				|| KEYWORDS.contains(name)
				|| !Character.isJavaIdentifierStart(name.charAt(0))) {
			return result;
		}
		final BoundIdentifiers bound = new BoundIdentifiers(text, tokens);
		final BoundIdentifiers.Binding binding = bound.bindingOf(name,
				token.offset);
		if (binding != null) {
			/* bound identifier : only the occurrences bound by the same
			 * binder */
			for (int i = 0; i < tokens.getTokens().size(); ++i) {
				final EventBTokens.Token other = tokens.get(i);
				if (other.offset >= binding.start
						&& other.offset < binding.end
						&& other.kind == EventBTokens.Kind.IDENTIFIER
						&& name.equals(EventBTokens.unprimed(other.text))
						&& bound.bindingOf(name, other.offset) == binding) {
					result.add(new Position(other.offset, name.length()));
				}
			}
			return result;
		}
		final EventBTokens.EventBlock event = tokens.eventOf(index);
		if (event != null && declaresParameter(tokens, event, name)) {
			/* event parameter : only the occurrences inside that event */
			collect(tokens, bound, name, event.first, event.last, result);
			return result;
		}
		/* free identifier : all the occurrences outside the events where
		 * the same name is a parameter declaration */
		int start = 0;
		for (EventBTokens.EventBlock other : tokens.getEvents()) {
			if (declaresParameter(tokens, other, name)) {
				// Leaves out the whole token range of an event that declares the name as a
				// parameter. Collection resumes after its last token.
				collect(tokens, bound, name, start, other.first - 1, result);
				start = other.last + 1;
			}
		}
		collect(tokens, bound, name, start, tokens.getTokens().size() - 1,
				result);
		return result;
	}

	private static boolean declaresParameter(EventBTokens tokens,
			EventBTokens.EventBlock event, String name) {
		for (int parameter : event.parameters) {
			if (tokens.get(parameter).text.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static void collect(EventBTokens tokens,
			BoundIdentifiers bound, String name, int first, int last,
			List<Position> result) {
		// When first is an event's first token, the previous call gets last = first - 1. For an
		// event at token 0 that is -1, which gives an empty loop.
		for (int i = Math.max(0, first); i <= last; ++i) {
			final EventBTokens.Token token = tokens.get(i);
			if (token.kind == EventBTokens.Kind.IDENTIFIER
					&& !tokens.isStructuralName(i)
					&& name.equals(EventBTokens.unprimed(token.text))
					&& bound.bindingOf(name, token.offset) == null) {
				result.add(new Position(token.offset, name.length()));
			}
		}
	}

}
