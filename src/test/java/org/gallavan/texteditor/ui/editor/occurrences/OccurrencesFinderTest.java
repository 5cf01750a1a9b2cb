/*
 * Checks that OccurrencesFinder, given the text, its tokens and a caret offset, returns only the
 * occurrences bound to the same declaration as the name at the caret. A variable, a parameter and
 * a quantified name all spelled x are kept apart, a primed name counts, and comments, keywords,
 * labels and the machine name yield nothing.
 */
package org.gallavan.texteditor.ui.editor.occurrences;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.text.Position;
import org.gallavan.texteditor.ui.editor.refactoring.EventBTokens;
import org.junit.Test;

public class OccurrencesFinderTest {

	private static final String MACHINE = "machine m\n"
			+ "variables x\n"
			+ "invariants\n"
			+ "  @inv1 x \u2208 \u2115\n"
			+ "  @inv2 \u2200x\u00b7x \u2208 \u2115 \u21d2 x \u2265 0\n"
			+ "events\n"
			+ "  event e1\n"
			+ "  any x\n"
			+ "  where\n"
			+ "    @grd1 x > 0\n"
			+ "  end\n"
			+ "  event e2 /* x */\n"
			+ "  then\n"
			+ "    @act1 x :\u2223 x' > x // x\n"
			+ "  end\n"
			+ "end\n";

	/** The offset just after the first occurrence of the prefix. */
	private static int after(String prefix) {
		// For example, after("@inv1 ") is the offset of the x in that invariant, so the caret sits
		// just before the name.
		return MACHINE.indexOf(prefix) + prefix.length();
	}

	/**
	 * Every expected position has length 1 because each name here is the single letter x. Offsets
	 * are kept in the order the finder returns them, so the tests also check that order.
	 */
	private static List<Integer> occurrences(int offset) {
		List<Integer> result = new ArrayList<Integer>();
		for (Position position : OccurrencesFinder.find(MACHINE, new EventBTokens(MACHINE), offset)) {
			assertEquals(1, position.getLength());
			result.add(Integer.valueOf(position.getOffset()));
		}
		return result;
	}

	@Test
	public void variableParameterAndBoundNameOfOneSpellingAreKeptApart() {
		// These are the five variable occurrences: the declaration, inv1, and in act1 the assigned
		// x, the primed x' and the x after the greater-than sign. The x in the comments of event
		// e2 is absent.
		List<Integer> variable = Arrays.asList(after("variables "), after("@inv1 "),
				after("@act1 "), after("@act1 x :\u2223 "), after("x' > "));
		assertEquals(variable, occurrences(after("@inv1 ")));
		assertEquals(Arrays.asList(after("any "), after("@grd1 ")), occurrences(after("any ")));
		// These are the quantifier's own binding after ∀, the use just after the dot, and the use
		// after ⇒; each is separate from the variable x.
		List<Integer> bound = Arrays.asList(after("\u2200"), after("\u2200x\u00b7"), after("\u21d2 "));
		assertEquals(bound, occurrences(after("\u21d2 ")));
	}

	@Test
	public void caretAtTheEndOfANameFindsIt() {
		assertEquals(occurrences(after("@inv1 ")), occurrences(after("@inv1 x")));
	}

	@Test
	public void primedNameIsAnOccurrenceAndCommentsAreNot() {
		// The primed name marks the name without its prime; the x in both comments is left out.
		assertEquals(occurrences(after("variables ")), occurrences(after("@act1 x :\u2223 ")));
	}

	@Test
	public void keywordsLabelsAndStructuralNamesHaveNoOccurrences() {
		// These carets fall on the event label e1, inside the keyword any, inside the label inv1
		// and on the machine name m.
		assertEquals(0, occurrences(after("  event ")).size());
		assertEquals(0, occurrences(after("event e1\n  a")).size());
		assertEquals(0, occurrences(after("@in")).size());
		assertEquals(0, occurrences(after("machine ")).size());
	}
}
