package org.gallavan.texttools;

/**
 * The keyword tables of the Event-B text: the words that structure a component and the keyword
 * words of its formula language.
 */
public final class Constants {

	/**
	 * The words that structure the text of a machine or a context.
	 */
	public static final String[] structural_keywords = { "machine", "refines", "sees",
			"variables", "invariants", "theorem", "variant", "events", "event", "convergent",
			"anticipated", "ordinary", "extends", "any", "where", "when", "with", "then", "begin",
			"end", "context", "sets", "constants", "axioms" };

	/**
	 * The keyword words of the formula language, with the mathematical sets written as symbols.
	 */
	public static final String[] formula_keywords = { "BOOL", "TRUE", "FALSE", "bool", "card",
			"dom", "ran", "finite", "id", "inter", "union", "min", "max", "mod", "pred", "succ",
			"prj1", "prj2", "partition", "\u2115", "\u21151", "\u2124", "\u2119", "\u21191" };

	private Constants() {
		// constants only
	}
}
