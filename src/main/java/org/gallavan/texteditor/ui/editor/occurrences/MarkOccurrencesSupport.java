/*
 * Marks each occurrence of the identifier at the caret as an annotation in the editor's annotation
 * model, refreshing on post-selection changes and on changes of the mark-occurrences preference.
 * install registers both listeners; uninstall removes them, deletes the annotations and drops the
 * cached tokens. On each update the text is lexed again only when the document instance or its
 * modification stamp differs from the cache. OccurrencesFinder then computes the positions, and
 * they replace the previous annotations. The range of the occurrence at the caret is kept so that
 * a caret moving inside it, in an unchanged document, skips all this work.
 */
package org.gallavan.texteditor.ui.editor.occurrences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.gallavan.texteditor.ui.TextEditorPlugin;
import org.gallavan.texteditor.ui.editor.EventBTextEditor;
import org.gallavan.texteditor.ui.editor.refactoring.EventBTokens;

public class MarkOccurrencesSupport {

	public static final String ANNOTATION_TYPE = "org.gallavan.texteditor.ui.occurrences";

	private final EventBTextEditor editor;
	private final ISourceViewer viewer;
	private final IPreferenceStore preferences;
	/**
	 * The annotations added last; these exact instances are the ones replaced or removed next, so
	 * this array must match what was put in the model.
	 */
	private Annotation[] annotations = new Annotation[0];
	private IAnnotationModel annotationModel;
	/* tokens of the last lexed document, keyed by its modification stamp */
	private IDocument cachedDocument;
	/**
	 * Starts at -1, the stamp value getTokens never trusts, so the first update always lexes.
	 */
	private long cachedStamp = -1;
	private EventBTokens cachedTokens;
	private String cachedText;
	/* the range of the occurrence at the caret in the last marking */
	private int markedStart = -1;
	private int markedEnd = -1;
	private long markedStamp;
	private final ISelectionChangedListener selectionListener = new ISelectionChangedListener() {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			update(event.getSelection());
		}
	};
	private final IPropertyChangeListener preferenceListener = new IPropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (TextEditorPlugin.MARK_OCCURRENCES.equals(event.getProperty())) {
				// Once re-enabled, marks from the current selection at once rather than waiting
				// for the next caret move.
				if (isEnabled()) {
					update(viewer.getSelectionProvider()
							.getSelection());
				} else {
					removeAnnotations();
				}
			}
		}
	};

	public MarkOccurrencesSupport(EventBTextEditor editor,
			ISourceViewer viewer, IPreferenceStore preferences) {
		this.editor = editor;
		this.viewer = viewer;
		this.preferences = preferences;
	}

	public void install() {
		// Only a post-selection provider gets a listener; otherwise marking is triggered only by
		// the preference change.
		if (viewer.getSelectionProvider() instanceof IPostSelectionProvider) {
			((IPostSelectionProvider) viewer.getSelectionProvider())
					.addPostSelectionChangedListener(selectionListener);
		}
		preferences.addPropertyChangeListener(preferenceListener);
	}

	public void uninstall() {
		if (viewer.getSelectionProvider() instanceof IPostSelectionProvider) {
			((IPostSelectionProvider) viewer.getSelectionProvider())
					.removePostSelectionChangedListener(selectionListener);
		}
		preferences.removePropertyChangeListener(preferenceListener);
		removeAnnotations();
		cachedTokens = null;
		cachedText = null;
		cachedDocument = null;
	}

	private boolean isEnabled() {
		return preferences.getBoolean(TextEditorPlugin.MARK_OCCURRENCES);
	}

	private void update(ISelection selection) {
		if (!isEnabled() || !(selection instanceof ITextSelection)
				|| !editor.isEditorAlive()) {
			return;
		}
		final IDocument document = viewer.getDocument();
		if (document == null) {
			return;
		}
		final ITextSelection textSelection = (ITextSelection) selection;
		final int offset = textSelection.getOffset();
		final long stamp = getStamp(document);
		/* when the document is unchanged and the selection stays inside the
		 * occurrence marked at the caret, keep the current marking */
		if (stamp != -1 && stamp == markedStamp
				&& offset >= markedStart
				&& offset + textSelection.getLength() <= markedEnd) {
			return;
		}
		final EventBTokens tokens = getTokens(document, stamp);
		final List<Position> positions = OccurrencesFinder.find(cachedText,
				tokens, offset);
		// Reset before the scan so that a caret on no occurrence leaves -1 and the next update is
		// not skipped.
		markedStart = -1;
		markedEnd = -1;
		for (Position position : positions) {
			/* remember the occurrence that includes or touches the caret */
			if (position.includes(offset)
					|| position.getOffset() + position.getLength() == offset) {
				markedStart = position.getOffset();
				markedEnd = position.getOffset() + position.getLength();
			}
		}
		markedStamp = stamp;
		setAnnotations(positions);
	}

	private EventBTokens getTokens(IDocument document, long stamp) {
		// Any of these cases lexes again: nothing cached, another document, no stamp support, or a
		// changed stamp.
		if (cachedTokens == null
				|| document != cachedDocument
				|| stamp == -1 || stamp != cachedStamp) {
			/* the document stamp is only reliable for one document instance */
			cachedText = document.get();
			cachedTokens = new EventBTokens(cachedText);
			cachedDocument = document;
			cachedStamp = stamp;
		}
		return cachedTokens;
	}

	private void setAnnotations(List<Position> positions) {
		final IAnnotationModel model = getAnnotationModel();
		if (model == null) {
			return;
		}
		final Map<Annotation, Position> newAnnotations = new HashMap<Annotation, Position>();
		for (Position position : positions) {
			newAnnotations.put(new Annotation(ANNOTATION_TYPE, false, null),
					position);
		}
		// replaceAnnotations swaps both sets in one call; the fallback removes the old ones before
		// adding the new ones.
		if (model instanceof IAnnotationModelExtension) {
			((IAnnotationModelExtension) model).replaceAnnotations(
					annotations, newAnnotations);
		} else {
			for (Annotation annotation : annotations) {
				model.removeAnnotation(annotation);
			}
			for (Map.Entry<Annotation, Position> entry : newAnnotations
					.entrySet()) {
				model.addAnnotation(entry.getKey(), entry.getValue());
			}
		}
		annotations = newAnnotations.keySet().toArray(
				new Annotation[newAnnotations.size()]);
		// Kept so that removeAnnotations works on the model the annotations were added to.
		annotationModel = model;
	}

	private void removeAnnotations() {
		if (annotationModel != null && annotations.length > 0) {
			if (annotationModel instanceof IAnnotationModelExtension) {
				((IAnnotationModelExtension) annotationModel)
						.replaceAnnotations(annotations, null);
			} else {
				for (Annotation annotation : annotations) {
					annotationModel.removeAnnotation(annotation);
				}
			}
		}
		// Clearing the marked range ensures the next update after re-enabling is not skipped.
		annotations = new Annotation[0];
		markedStart = -1;
		markedEnd = -1;
	}

	private IAnnotationModel getAnnotationModel() {
		// With no document provider there is no model, and setAnnotations then leaves the previous
		// annotations untouched.
		if (editor.getDocumentProvider() == null) {
			return null;
		}
		return editor.getDocumentProvider().getAnnotationModel(
				editor.getEditorInput());
	}

	private static long getStamp(IDocument document) {
		// Returns -1 for documents without modification stamps, which turns off both token reuse
		// and the skip in update.
		if (document instanceof IDocumentExtension4) {
			return ((IDocumentExtension4) document).getModificationStamp();
		}
		return -1;
	}

}
