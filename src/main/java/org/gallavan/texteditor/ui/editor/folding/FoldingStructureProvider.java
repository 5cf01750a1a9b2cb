package org.gallavan.texteditor.ui.editor.folding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.projection.IProjectionListener;
import org.eclipse.jface.text.source.projection.ProjectionAnnotation;
import org.eclipse.jface.text.source.projection.ProjectionAnnotationModel;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.custom.StyledText;

/**
 * Keeps the projection annotations (collapsible region markers) of a document
 * in sync with the foldable regions found by the {@link FoldingRegionFinder}.
 * Changes are applied to the document incrementally, the annotation objects of
 * unchanged regions keep their identity, so their collapsed state is not
 * reset by unrelated edits.
 * 
 * <p>
 * When the entire document is replaced, the collapsed state of the regions is
 * stored by key before the document change and restored in the next update.
 */
public class FoldingStructureProvider implements IProjectionListener {

	/**
	 * The delay in milliseconds between a document change and the folding
	 * update, so every keystroke does not trigger the analysis of the document.
	 */
	private static final int DELAY = 300;

	private final ProjectionViewer viewer;

	/**
	 * Maps the annotations of the projection model to the keys of the foldable
	 * regions, so an annotation keeps its identity while the area it folds is
	 * edited.
	 */
	private final Map<ProjectionAnnotation, String> keys = new HashMap<ProjectionAnnotation, String>();

	private IDocument document;

	/**
	 * The keys of the collapsed regions, saved before the entire document is
	 * replaced and applied in the next update.
	 */
	private final Set<String> collapsedBeforeReplace = new HashSet<String>();

	private final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			update();
		}
	};

	private final IDocumentListener documentListener = new IDocumentListener() {
		@Override
		public void documentAboutToBeChanged(DocumentEvent event) {
			IDocument doc = event.getDocument();
			// A non-empty change covering the whole document replaces it. That deletes every
			// annotation position, so the collapsed keys must be saved first.
			if (event.getOffset() == 0 && event.getLength() > 0
					&& event.getLength() == doc.getLength()) {
				rememberCollapsedRegions();
			}
		}

		@Override
		public void documentChanged(DocumentEvent event) {
			scheduleUpdate();
		}
	};

	private final ITextInputListener inputListener = new ITextInputListener() {
		@Override
		public void inputDocumentAboutToBeChanged(IDocument oldInput,
				IDocument newInput) {
			// Detaching before the input switches keeps edits to the old document from scheduling
			// updates.
			setDocument(null);
		}

		@Override
		public void inputDocumentChanged(IDocument oldInput, IDocument newInput) {
			setDocument(newInput);
			// The new document's regions are computed after the usual delay.
			scheduleUpdate();
		}
	};

	public FoldingStructureProvider(ProjectionViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Attaches the provider to the viewer and its current document.
	 */
	public void install() {
		viewer.addProjectionListener(this);
		viewer.addTextInputListener(inputListener);
		setDocument(viewer.getDocument());
	}

	/**
	 * Detaches the provider from the viewer and its document.
	 */
	public void uninstall() {
		viewer.removeProjectionListener(this);
		viewer.removeTextInputListener(inputListener);
		setDocument(null);
		keys.clear();
	}

	private void setDocument(IDocument newDocument) {
		if (document != null) {
			document.removeDocumentListener(documentListener);
		}
		document = newDocument;
		if (document != null) {
			document.addDocumentListener(documentListener);
		}
	}

	/**
	 * Saves the keys of the collapsed regions, called before the entire
	 * document is replaced.
	 */
	private void rememberCollapsedRegions() {
		for (Map.Entry<ProjectionAnnotation, String> entry : keys.entrySet()) {
			if (entry.getKey().isCollapsed()) {
				collapsedBeforeReplace.add(entry.getValue());
			}
		}
	}

	@Override
	public void projectionEnabled() {
		// The projection model is fresh, so the old keys are dropped.
		keys.clear();
		collapsedBeforeReplace.clear();
		update();
	}

	@Override
	public void projectionDisabled() {
		// The projection model is gone, the keys of the old annotations must
		// not be transferred to the new ones.
		keys.clear();
	}

	/**
	 * Runs the folding update after a short delay.
	 */
	private void scheduleUpdate() {
		StyledText widget = viewer.getTextWidget();
		if (widget != null && !widget.isDisposed()) {
			// Rescheduling the same runnable restarts the delay, so a burst of keystrokes leads to
			// a single update.
			widget.getDisplay().timerExec(DELAY, updateRunnable);
		}
	}

	/**
	 * Synchronizes the annotations with the regions of the current document.
	 */
	public void update() {
		StyledText widget = viewer.getTextWidget();
		ProjectionAnnotationModel model = viewer.getProjectionAnnotationModel();
		IDocument doc = viewer.getDocument();
		if (widget == null || widget.isDisposed() || model == null
				|| doc == null) {
			return;
		}

		List<FoldingRegionFinder.Region> regions = FoldingRegionFinder
				.findRegions(doc.get());

		// Map the surviving annotations of the previous update to their keys.
		Map<String, ProjectionAnnotation> existing = new HashMap<String, ProjectionAnnotation>();
		// Only annotations found in both the model and keys are reused. Annotations added by
		// others have no key and are left alone.
		for (Iterator<Annotation> it = model.getAnnotationIterator(); it
				.hasNext();) {
			Annotation annotation = it.next();
			String key = keys.get(annotation);
			if (key != null) {
				existing.put(key, (ProjectionAnnotation) annotation);
			}
		}
		// Annotations that were removed from the model are forgotten.
		keys.keySet().retainAll(existing.values());

		List<Annotation> deletions = new ArrayList<Annotation>();
		List<Annotation> modifications = new ArrayList<Annotation>();
		Map<Annotation, Position> additions = new HashMap<Annotation, Position>();

		for (FoldingRegionFinder.Region region : regions) {
			// Matched annotations are removed from existing, so whatever remains after the loop
			// belongs to regions that no longer exist.
			ProjectionAnnotation annotation = existing.remove(region.key);
			Position position = annotation != null ? model
					.getPosition(annotation) : null;
			boolean collapse = collapsedBeforeReplace.contains(region.key);
			// After a whole-document replace, the old positions are deleted. Such annotations are
			// replaced rather than moved.
			if (position != null && !position.isDeleted()) {
				// Reuse the annotation and move it to the new region.
				boolean changed = false;
				if (position.getOffset() != region.offset
						|| position.getLength() != region.length) {
					position.setOffset(region.offset);
					position.setLength(region.length);
					changed = true;
				}
				// Restore the collapsed state remembered before the document
				// was replaced.
				if (collapse && !annotation.isCollapsed()) {
					annotation.markCollapsed();
					changed = true;
				}
				if (changed) {
					modifications.add(annotation);
				}
			} else {
				// Replace a missing or deleted annotation by a new one that
				// keeps its collapsed state.
				boolean collapsed = collapse
						|| (annotation != null && annotation.isCollapsed());
				if (annotation != null) {
					deletions.add(annotation);
					keys.remove(annotation);
				}
				ProjectionAnnotation newAnnotation = new ProjectionAnnotation(
						collapsed);
				additions.put(newAnnotation, new Position(region.offset,
						region.length));
				keys.put(newAnnotation, region.key);
			}
		}
		// The saved collapsed keys apply to one update only. Keeping them would re-collapse
		// regions the user expanded later.
		collapsedBeforeReplace.clear();
		// Remove the annotations of regions that disappeared.
		for (ProjectionAnnotation annotation : existing.values()) {
			deletions.add(annotation);
			keys.remove(annotation);
		}

		if (!deletions.isEmpty() || !additions.isEmpty()
				|| !modifications.isEmpty()) {
			// All changes go to the model in one call, and the call is skipped when nothing
			// changed.
			model.modifyAnnotations(
					deletions.toArray(new Annotation[deletions.size()]),
					additions,
					modifications.toArray(new Annotation[modifications.size()]));
		}
	}

	/**
	 * Collapses or expands all foldable regions of a kind.
	 * 
	 * @param kind
	 *            the kind of the regions
	 * @param collapsed
	 *            whether the regions should be collapsed
	 */
	public void setCollapsed(FoldingRegionFinder.Kind kind, boolean collapsed) {
		// Bring the annotations up to date first.
		update();

		// The model can be null, for example while projection is disabled. In that case nothing is
		// changed.
		ProjectionAnnotationModel model = viewer.getProjectionAnnotationModel();
		if (model == null) {
			return;
		}
		String prefix = prefix(kind);
		List<Annotation> changed = new ArrayList<Annotation>();
		for (Map.Entry<ProjectionAnnotation, String> entry : keys.entrySet()) {
			// Keys are matched by prefix, so numbered duplicates such as "comment:0#1" are
			// included.
			if (!entry.getValue().startsWith(prefix)) {
				continue;
			}
			ProjectionAnnotation annotation = entry.getKey();
			if (annotation.isCollapsed() != collapsed) {
				if (collapsed) {
					annotation.markCollapsed();
				} else {
					annotation.markExpanded();
				}
				changed.add(annotation);
			}
		}
		if (!changed.isEmpty()) {
			// Only the collapsed state changes, so there are no deletions or additions.
			model.modifyAnnotations(
					null,
					null,
					changed.toArray(new Annotation[changed.size()]));
		}
	}

	/**
	 * Returns the prefix of keys of a kind (see {@link FoldingRegionFinder}).
	 */
	static String prefix(FoldingRegionFinder.Kind kind) {
		switch (kind) {
		case EVENT:
			return "event:";
		case COMMENT:
			return "comment:";
		// Every other kind, which means CLAUSE, uses the clause prefix.
		default:
			return "clause:";
		}
	}

}
