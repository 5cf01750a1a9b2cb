/*
 * Checks that the folding provider builds one region for the block comment, for each clause and
 * for each event. It also checks that a region the user collapsed keeps its annotation object and
 * its collapsed state when edits earlier in the text move it and the provider is updated. The two
 * helpers find an annotation by its exact start offset, and reduce every region to its first
 * trimmed line so regions compare as a sorted set of strings.
 */
package org.gallavan.texteditor.ui.editor.folding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

public class FoldingStructureProviderTest {

	/**
	 * Each kind of foldable region appears in this text: a block comment, the variables,
	 * invariants and events clauses, and two events, one of them convergent.
	 */
	private static final String MACHINE = "machine m\n"
			+ "/*\n * a comment\n */\n"
			+ "variables\n  x\n  y\n"
			+ "invariants\n  @inv1 x \u2208 \u2115\n  @inv2 y \u2208 \u2115\n"
			+ "events\n"
			+ "  event INITIALISATION\n  then\n    @act1 x \u2254 0\n  end\n"
			+ "  convergent event inc\n  then\n    @act1 x \u2254 x + 1\n  end\n"
			+ "end\n";

	/**
	 * JUnit makes a new instance for each test, so each test gets its own shell to parent the
	 * viewer; the shell is disposed after the test.
	 */
	private final Shell shell = new Shell(Display.getDefault());

	@After
	public void dispose() {
		shell.dispose();
	}

	/**
	 * Scans every annotation and returns the first one whose position starts exactly at the
	 * offset, or null when no region starts there.
	 */
	private static ProjectionAnnotation annotationAt(ProjectionAnnotationModel model, int offset) {
		for (Iterator<?> it = model.getAnnotationIterator(); it.hasNext();) {
			ProjectionAnnotation annotation = (ProjectionAnnotation) it.next();
			if (model.getPosition(annotation).getOffset() == offset)
				return annotation;
		}
		return null;
	}

	private static Set<String> regions(ProjectionAnnotationModel model, String text) {
		Set<String> result = new TreeSet<String>();
		for (Iterator<?> it = model.getAnnotationIterator(); it.hasNext();) {
			Position position = model.getPosition((ProjectionAnnotation) it.next());
			result.add(text.substring(position.getOffset(), position.getOffset() + position.getLength())
					.trim().split("\n")[0]);
		}
		return result;
	}

	@Test
	public void collapsedRegionStaysCollapsedWhileOtherPartsAreEdited() throws Exception {
		ProjectionViewer viewer = new ProjectionViewer(shell, null, null, false, SWT.NONE);
		Document document = new Document(MACHINE);
		viewer.setDocument(document, new AnnotationModel());
		FoldingStructureProvider provider = new FoldingStructureProvider(viewer);
		provider.install();
		viewer.enableProjection();
		ProjectionAnnotationModel model = viewer.getProjectionAnnotationModel();
		assertEquals(new TreeSet<String>(Arrays.asList("/*", "variables", "invariants",
				"events", "event INITIALISATION", "convergent event inc")), regions(model, MACHINE));

		// The offset includes the two leading spaces, because regions start at the beginning of
		// the line.
		ProjectionAnnotation inc = annotationAt(model, MACHINE.indexOf("  convergent"));
		model.collapse(inc);
		// Replacing the single character x with "longer" grows the text by five characters before
		// the collapsed event.
		document.replace(MACHINE.indexOf("x \u2254 0"), 1, "longer");
		// A replacement of length zero is an insertion; the new invariant line moves every later
		// region down by the line's length.
		document.replace(MACHINE.indexOf("  @inv2"), 0, "  @inv0 x > 0\n");
		provider.update();

		// The offset is recomputed from the edited text, and the identity check with == shows the
		// provider kept the same annotation instead of creating a new one.
		int moved = document.get().indexOf("  convergent");
		assertTrue(annotationAt(model, moved) == inc);
		assertTrue(inc.isCollapsed());
		// The other event, which was never collapsed, stays expanded, so collapsing one region
		// does not spread to another.
		assertFalse(annotationAt(model, document.get().indexOf("  event INIT")).isCollapsed());
		provider.uninstall();
	}
}
