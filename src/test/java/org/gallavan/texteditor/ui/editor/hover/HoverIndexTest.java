/*
 * Writes a context c, an abstract machine m0 and a refining machine m1 into a test project,
 * together with a checked file that gives m1's types, and builds one hover index for m1 that every
 * test shares. The tests check hover text for each kind of name (its declaring component,
 * refinement, type and trailing comment), that a parameter of the enclosing event wins over a
 * variable of the same name, and that declarations lead back to a file and kind from which
 * DeclarationLocator finds the offset.
 */
package org.gallavan.texteditor.ui.editor.hover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.gallavan.texteditor.ui.TestProject;
import org.gallavan.texteditor.ui.editor.navigation.DeclarationLocator;
import org.junit.BeforeClass;
import org.junit.Test;

public class HoverIndexTest {

	/**
	 * The trailing // comments are what appear as the last paragraph of a hover, after a blank
	 * line.
	 */
	private static final String CONTEXT = "context c\nsets S\nconstants k // the limit\n"
			+ "axioms\n  @axm1 k \u2208 \u2115\nend\n";
	private static final String ABSTRACT = "machine m0 sees c\n"
			+ "variables v // the abstract value\n"
			+ "invariants\n  @inv1 v \u2208 \u2115\n"
			+ "events\n"
			+ "  event INITIALISATION\n  then\n    @act1 v \u2254 0\n  end\n"
			+ "  event step // one step\n  then\n    @act1 v \u2254 v + 1\n  end\n"
			+ "end\n";
	/**
	 * The name p is both a variable of the machine and a parameter of step; the parameter test
	 * depends on this.
	 */
	private static final String MACHINE = "machine m1 refines m0 sees c\n"
			+ "variables v w p\n"
			+ "invariants\n  @inv1 w \u2208 \u2115\n"
			+ "events\n"
			+ "  event step refines step\n  any p\n  where\n    @grd1 p \u2208 \u2115\n"
			+ "  then\n    @act1 w \u2254 p\n  end\n"
			+ "end\n";

	private static IFile context;
	private static IFile abstractMachine;
	private static HoverIndex index;

	@BeforeClass
	public static void build() throws Exception {
		IProject project = TestProject.create();
		context = TestProject.write(project, "c.buc", CONTEXT);
		abstractMachine = TestProject.write(project, "m0.bum", ABSTRACT);
		IFile machine = TestProject.write(project, "m1.bum", MACHINE);
		// Each line holds an identifier and its type, and the lines after "event step" give step's
		// parameter types. So p has type BOOL at machine level and ℤ inside step.
		TestProject.write(project, "m1.bcm", "v \u2124\nw \u2124\np BOOL\nk \u2124\nevent step\np \u2124\n");
		index = HoverIndex.build(machine);
	}

	@Test
	public void hoverTellsWhatANameIsAndWhereItIsDeclared() {
		assertNull(index.getProblem());
		// v is declared in both m1 and m0; its comment comes from m0 because m1's declaration has
		// none, and its type comes from m1's checked file.
		assertEquals("variable v\ndeclared in machine m1 (also in abstract machine m0)\ntype: \u2124"
				+ "\n\nthe abstract value", index.lookup("v", null));
		assertEquals("constant k\ndeclared in context c\ntype: \u2124\n\nthe limit",
				index.lookup("k", null));
		assertEquals("carrier set S\ndeclared in context c", index.lookup("S", null));
		assertEquals("event step\nof machine m1\nrefines step of machine m0\n\none step",
				index.lookup("step", null));
		assertEquals("machine m0\nrefined by this machine", index.lookup("m0", null));
		assertEquals("context c\nseen by this machine", index.lookup("c", null));
	}

	@Test
	public void parameterOfTheEnclosingEventComesFirst() {
		// The second argument is the label of the event around the caret; with null, the machine's
		// variable p is found instead.
		assertEquals("parameter p\nof event step\ntype: \u2124", index.lookup("p", "step"));
		assertEquals("variable p\ndeclared in machine m1\ntype: BOOL", index.lookup("p", null));
	}

	@Test
	public void openDeclarationFindsTheDeclaringFileAndPlace() {
		HoverIndex.Declaration constant = index.findDeclaration("k", null);
		assertEquals(context, constant.file);
		// The expected offset is the declaration in the constants clause, marked by the following
		// comment, not the use of k in axm1.
		assertEquals(CONTEXT.indexOf("k //"),
				DeclarationLocator.find(CONTEXT, constant.kind, "k", null).getOffset());
		// The abstract event resolves to m0's file, not to the refining event in m1.
		HoverIndex.Declaration event = index.findAbstractEvent("step");
		assertEquals(abstractMachine, event.file);
		assertEquals(ABSTRACT.indexOf("step //"),
				DeclarationLocator.find(ABSTRACT, event.kind, "step", null).getOffset());
		HoverIndex.Declaration parameter = index.findDeclaration("p", "step");
		// "p\n  where" picks the p in step's any clause instead of the p in the variables clause.
		assertEquals(MACHINE.indexOf("p\n  where"),
				DeclarationLocator.find(MACHINE, parameter.kind, "p", parameter.event).getOffset());
	}
}
