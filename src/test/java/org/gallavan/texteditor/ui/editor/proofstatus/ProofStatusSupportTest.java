/*
 * Writes a proof-status file for machine m, one line per obligation: its name, a confidence
 * number, optional words manual or broken and, after the colon, the elements it stems from. The
 * tests build a ProofStatusIndex from the machine file and use ProofStatusSupport.findLabel to
 * turn a caret offset into a label or event-name region, then ask the index for that region's
 * obligations. They check the order of obligations by name, each status text, the count summary,
 * the region bounds and the cases where findLabel returns null.
 */
package org.gallavan.texteditor.ui.editor.proofstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.gallavan.texteditor.ui.TestProject;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofStatusIndex.ProofObligation;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofStatusIndex.Summary;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofStatusSupport.LabelAt;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProofStatusSupportTest {

	private static final String MACHINE = "machine m\n"
			+ "variables x\n"
			+ "invariants\n"
			+ "  @inv1 x \u2208 \u2115\n"
			+ "  @inv2 x < 5\n"
			+ "  @inv3 x \u2265 0\n"
			+ "events\n"
			+ "  event INITIALISATION\n  then\n    @act1 x \u2254 0\n  end\n"
			+ "  event inc\n  when\n    @grd1 x < 4\n  then\n    @act1 x \u2254 x + 1\n  end\n"
			+ "end\n";

	private static ProofStatusIndex index;

	@BeforeClass
	public static void build() throws Exception {
		IProject project = TestProject.create();
		// A confidence of 1000 reads as discharged and 0 as not proven. A confidence of 300 is at
		// or below REVIEWED_MAX of 500, so it reads as reviewed. The word broken turns discharged
		// into "proof broken".
		TestProject.write(project, "m.bps", "inv1/INV 1000 : /inv1\n"
				+ "INITIALISATION/inv1/INV 1000 manual : INITIALISATION /inv1 INITIALISATION/act1\n"
				+ "inc/inv1/INV 0 : inc /inv1 inc/grd1 inc/act1\n"
				+ "inc/inv2/INV 300 : inc /inv2 inc/act1\n"
				+ "inc/grd1/WD 1000 broken : inc/grd1\n");
		index = ProofStatusIndex.build(TestProject.write(project, "m.bum", MACHINE));
	}

	private static List<String> describe(List<ProofObligation> obligations) {
		List<String> result = new ArrayList<String>();
		for (ProofObligation obligation : obligations)
			result.add(obligation.name + ": " + obligation.describeStatus());
		return result;
	}

	private static List<ProofObligation> obligationsAt(String prefix) {
		// The caret goes just past the prefix; for example, "@in" puts it inside the first @inv1
		// label.
		return ProofStatusSupport.findLabel(MACHINE, MACHINE.indexOf(prefix) + prefix.length())
				.in(index);
	}

	@Test
	public void labelsShowTheirProofObligations() {
		// Three obligations name inv1 as a source: inv1/INV, INITIALISATION/inv1/INV and
		// inc/inv1/INV. Two of them have confidence 1000, which gives "2 of 3" and PARTIAL.
		List<ProofObligation> invariant = obligationsAt("@in");
		assertEquals(Arrays.asList("INITIALISATION/inv1/INV: discharged (manual)",
				"inc/inv1/INV: not proven", "inv1/INV: discharged (auto)"), describe(invariant));
		assertEquals("2 of 3 proof obligations discharged", ProofStatusIndex.describe(invariant));
		assertEquals(Summary.PARTIAL, ProofStatusIndex.summarize(invariant));

		// The first "@grd" is inc's guard, so the obligations returned are the ones whose sources
		// include inc/grd1.
		List<ProofObligation> guard = obligationsAt("@grd");
		assertEquals(Arrays.asList("inc/grd1/WD: discharged, proof broken", "inc/inv1/INV: not proven"),
				describe(guard));
		assertEquals(Summary.PENDING, ProofStatusIndex.summarize(guard));

		// "event in" first matches "event inc", so the caret lands on the event name. Only
		// obligations that list the event itself are returned, so the WD obligation, which lists
		// only inc/grd1, is left out. The reviewed one is counted apart from the discharged ones.
		List<ProofObligation> event = obligationsAt("event in");
		assertEquals(Arrays.asList("inc/inv1/INV: not proven", "inc/inv2/INV: reviewed (auto)"),
				describe(event));
		assertEquals("0 of 2 proof obligations discharged, 1 reviewed",
				ProofStatusIndex.describe(event));
	}

	@Test
	public void labelInsideAnEventBelongsToThatEvent() {
		// The label act1 appears in two events; the caret inside INITIALISATION resolves it to
		// INITIALISATION/act1.
		assertEquals(Arrays.asList("INITIALISATION/inv1/INV"),
				Arrays.asList(obligationsAt("INITIALISATION\n  then\n    @act").get(0).name));
		// The caret sits on the '@' of inc's act1, which is a source of both inc/inv1/INV and
		// inc/inv2/INV.
		assertEquals(2, ProofStatusSupport.findLabel(MACHINE, MACHINE.lastIndexOf("@act1")).in(index)
				.size());
	}

	@Test
	public void labelRegionCoversTheLabelAsWritten() {
		int at = MACHINE.indexOf("@inv2");
		LabelAt label = ProofStatusSupport.findLabel(MACHINE, at);
		assertEquals(at, label.offset);
		// The length is 5 because the region includes the at-sign of "@inv2", and a caret just
		// past its end still finds the same label.
		assertEquals(5, label.length);
		assertEquals(label.offset, ProofStatusSupport.findLabel(MACHINE, at + 5).offset);
		LabelAt event = ProofStatusSupport.findLabel(MACHINE, MACHINE.indexOf("inc\n"));
		assertEquals(MACHINE.indexOf("inc\n"), event.offset);
		// For an event, the region is only the name "inc", three characters long.
		assertEquals(3, event.length);
	}

	@Test
	public void labelWithoutObligationsAndOffsetsOffLabels() {
		// A label with no obligations gives an empty list, not null.
		assertEquals(0, obligationsAt("@inv3").size());
		// A caret on a formula, on the indentation before a label or on a keyword gives no label
		// at all.
		assertNull(ProofStatusSupport.findLabel(MACHINE, MACHINE.indexOf("x \u2208")));
		assertNull(ProofStatusSupport.findLabel(MACHINE, MACHINE.indexOf("  @inv1")));
		assertNull(ProofStatusSupport.findLabel(MACHINE, MACHINE.indexOf("variables")));
		// The EMPTY index answers any label with an empty list, even when the first argument is
		// null.
		assertEquals(0, ProofStatusIndex.EMPTY.forLabel(null, "inv1").size());
	}
}
