/*
 * Checks DeclarationQuickFixes.compute, which for a name at an offset returns labelled proposals,
 * each with a change that edits a document and returns a region to select, or null. Tests apply
 * one proposal by its label and compare the whole resulting text and the selected text. They cover
 * declaring a variable, a parameter, a constant and a carrier set, adding a sees clause found
 * through a ProjectStructure read from a project, offering nothing for declared or bound names,
 * and changing a name that differs only in case.
 */
package org.gallavan.texteditor.ui.editor.quickfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IRegion;
import org.gallavan.texteditor.ui.TestProject;
import org.gallavan.texteditor.ui.editor.refactoring.ProjectStructure;
import org.junit.Test;

public class DeclarationQuickFixesTest {

	private static final String MACHINE = "machine m\n"
			+ "variables x\n"
			+ "invariants\n"
			+ "  @inv1 x \u2208 \u2115\n"
			+ "events\n"
			+ "  event INITIALISATION\n"
			+ "  then\n"
			+ "    @act1 x \u2254 0\n"
			+ "  end\n"
			+ "  event inc\n"
			+ "  when\n"
			+ "    @grd1 x < 10\n"
			+ "  then\n"
			+ "    @act1 x \u2254 x + y\n"
			+ "  end\n"
			+ "end\n";

	private static List<DeclarationQuickFixes.Fix> fixes(String text, String name,
			ProjectStructure structure) {
		// lastIndexOf puts the offset on the last spelling of the name, for example the y in "x +
		// y". A null structure means no other component is consulted.
		return DeclarationQuickFixes.compute(text, text.lastIndexOf(name), structure);
	}

	private static List<String> labels(List<DeclarationQuickFixes.Fix> fixes) {
		List<String> labels = new ArrayList<String>();
		for (DeclarationQuickFixes.Fix fix : fixes)
			labels.add(fix.label);
		return labels;
	}

	/** Applies the fix with the label to the text; returns the new text and the selection. */
	private static String[] apply(String text, List<DeclarationQuickFixes.Fix> fixes, String label)
			throws Exception {
		for (DeclarationQuickFixes.Fix fix : fixes) {
			if (fix.label.equals(label)) {
				Document document = new Document(text);
				// The returned region marks the text meant to be edited next. Its content is
				// returned as the second element, for example "ℕ", the placeholder typing set.
				IRegion placeholder = fix.change.apply(document);
				return new String[] { document.get(), placeholder == null ? null
						: document.get(placeholder.getOffset(), placeholder.getLength()) };
			}
		}
		// Failing with the available labels shows which proposals were offered instead.
		throw new AssertionError(label + " not in " + labels(fixes));
	}

	@Test
	public void declareVariableAddsItsTypingInvariantAndInitialisation() throws Exception {
		// y occurs only in inc's action. The variable is appended to the variables line, the
		// invariant takes the next free label inv2 after inv1, and the initialisation adds act2 to
		// INITIALISATION.
		String[] result = apply(MACHINE, fixes(MACHINE, "y", null),
				"Declare variable 'y' with typing invariant and initialisation");
		assertEquals(MACHINE.replace("variables x\n", "variables x y\n")
				.replace("@inv1 x \u2208 \u2115\n", "@inv1 x \u2208 \u2115\n  @inv2 y \u2208 \u2115\n")
				.replace("@act1 x \u2254 0\n", "@act1 x \u2254 0\n    @act2 y \u2254 0\n"), result[0]);
		assertEquals("\u2115", result[1]);
	}

	@Test
	public void declareParameterTurnsWhenIntoAnyWhere() throws Exception {
		// Because inc has a when clause, adding a parameter replaces it with "any y" and "where",
		// and appends guard grd2.
		String[] result = apply(MACHINE, fixes(MACHINE, "y", null),
				"Declare parameter 'y' of event 'inc' with typing guard");
		assertEquals(MACHINE.replace("  when\n    @grd1 x < 10\n",
				"  any y\n  where\n    @grd1 x < 10\n    @grd2 y \u2208 \u2115\n"), result[0]);
		assertEquals("\u2115", result[1]);
	}

	@Test
	public void newClausesComeBeforeEventsInTheirOrder() throws Exception {
		// This machine has neither a variables nor an invariants clause. Both are inserted before
		// events, variables first, and the invariant is labelled inv1 because there was none
		// before.
		String machine = "machine m\nevents\n  event e\n  then\n    @act1 y \u2254 1\n  end\nend\n";
		String[] result = apply(machine, fixes(machine, "y", null),
				"Declare variable 'y' with typing invariant");
		assertEquals(machine.replace("events\n",
				"variables y\ninvariants\n  @inv1 y \u2208 \u2115\nevents\n"), result[0]);
	}

	@Test
	public void contextOffersConstantAndCarrierSet() throws Exception {
		String context = "context c\nconstants a\naxioms\n  @axm1 a = b\nend\n";
		List<DeclarationQuickFixes.Fix> fixes = fixes(context, "b", null);
		// The constant proposal comes before the carrier-set proposal. The constant is appended to
		// the constants line with a new axiom axm2, while the set gets a new sets clause placed
		// before constants.
		assertEquals(Arrays.asList("Declare constant 'b' with typing axiom",
				"Declare carrier set 'b'"), labels(fixes));
		assertEquals("context c\nconstants a b\naxioms\n  @axm1 a = b\n  @axm2 b \u2208 \u2115\nend\n",
				apply(context, fixes, "Declare constant 'b' with typing axiom")[0]);
		assertEquals("context c\nsets b\nconstants a\naxioms\n  @axm1 a = b\nend\n",
				apply(context, fixes, "Declare carrier set 'b'")[0]);
	}

	@Test
	public void contextsThatDeclareTheNameAreOffered() throws Exception {
		IProject project = TestProject.create();
		// c0 and c1 extend each other, and y is declared only in c1, so the offered sees clause
		// names c1.
		TestProject.write(project, "c0.buc", "context c0\nextends c1\nconstants k\nend\n");
		TestProject.write(project, "c1.buc", "context c1\nextends c0\nsets y\nend\n");
		String machine = "machine m\nevents\n  event e\n  when\n    @grd1 y = k\n  end\nend\n";
		TestProject.write(project, "m.bum", machine);
		ProjectStructure structure = ProjectStructure.read(project);
		String[] result = apply(machine, fixes(machine, "y", structure),
				"Add 'sees c1' (declares 'y')");
		assertEquals(machine.replace("machine m\n", "machine m\nsees c1\n"), result[0]);
		// Seeing c0 makes both names visible through the cycle of extends clauses.
		String seeing = machine.replace("machine m\n", "machine m\nsees c0\n");
		// With c0 seen, no proposal is offered for either name, so the lookup has to follow the
		// extends cycle to c1 and still finish.
		assertEquals(0, fixes(seeing, "y", structure).size());
		assertEquals(0, fixes(seeing, "k", structure).size());
	}

	@Test
	public void declaredAndBoundNamesGetNoFix() {
		// x is a declared variable, so nothing is offered for it.
		assertEquals(0, fixes(MACHINE, "x", null).size());
		String bound = MACHINE.replace("x < 10", "\u2200z\u00b7z \u2208 \u2115 \u21d2 z < 10");
		// z is bound by the ∀ quantifier, so it counts as declared within the formula.
		assertEquals(0, fixes(bound, "z", null).size());
	}

	@Test
	public void nameThatDiffersInCaseCanBeChanged() throws Exception {
		// X differs from the variable x only in case. Besides declaring X, the proposals include
		// "Change to 'x'", which rewrites just that occurrence.
		String machine = MACHINE.replace("x + y", "X + 1");
		List<DeclarationQuickFixes.Fix> fixes = fixes(machine, "X", null);
		assertTrue(labels(fixes).contains("Declare variable 'X' with typing invariant and initialisation"));
		assertEquals(MACHINE.replace("x + y", "x + 1"), apply(machine, fixes, "Change to 'x'")[0]);
	}
}
