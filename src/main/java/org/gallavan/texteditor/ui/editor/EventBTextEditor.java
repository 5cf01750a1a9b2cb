/*
 * Builds the Event-B editor on a projection viewer and attaches folding, mark occurrences, proof
 * status, one shared hover, two extra hyperlink detectors and a quick-assist processor to it. The
 * constructor installs an inner configuration that gets the hover from the editor on demand, so
 * the hover and the declaration links always share one instance. createPartControl must run after
 * the superclass has built the viewer, and it installs projection support and the folding provider
 * before turning projection on. dispose clears the alive flag first and then releases only the
 * helpers that were actually created.
 */
package org.gallavan.texteditor.ui.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.quickassist.QuickAssistAssistant;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionSupport;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;
import org.gallavan.texteditor.ui.TextEditorPlugin;
import org.gallavan.texteditor.ui.editor.folding.FoldingStructureProvider;
import org.gallavan.texteditor.ui.editor.hover.EventBTextHover;
import org.gallavan.texteditor.ui.editor.navigation.DeclarationHyperlinkDetector;
import org.gallavan.texteditor.ui.editor.occurrences.MarkOccurrencesSupport;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofObligationHyperlinkDetector;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofStatusSupport;
import org.gallavan.texteditor.ui.editor.quickfix.EventBQuickAssistProcessor;

/**
 * The text editor of Event-B machines and contexts. It joins folding, hovers, open declaration,
 * mark occurrences, proof status and quick fixes to a plain text editor.
 */
public class EventBTextEditor extends TextEditor {

	private ProjectionSupport projectionSupport;
	private FoldingStructureProvider foldingProvider;
	private MarkOccurrencesSupport markOccurrences;
	private ProofStatusSupport proofStatusSupport;
	private EventBTextHover hover;
	/**
	 * Volatile so that a reader on any thread sees the false that dispose writes.
	 */
	private volatile boolean alive = true;

	public EventBTextEditor() {
		// Set in the constructor because the superclass builds the viewer from this configuration
		// later, when the part control is created.
		setSourceViewerConfiguration(new Configuration(getPreferenceStore()));
	}

	/**
	 * Gives the editor's hover, hyperlink detectors and quick assist to its viewer.
	 */
	private class Configuration extends TextSourceViewerConfiguration {

		Configuration(IPreferenceStore preferences) {
			super(preferences);
		}

		@Override
		public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
			return getHover(sourceViewer);
		}

		@Override
		public IHyperlinkDetector[] getHyperlinkDetectors(ISourceViewer sourceViewer) {
			List<IHyperlinkDetector> detectors = new ArrayList<IHyperlinkDetector>();
			// The declaration detector gets the same hover instance that getTextHover returns. The
			// editor's own detectors come first, ahead of any inherited ones.
			detectors.add(new DeclarationHyperlinkDetector(EventBTextEditor.this,
					getHover(sourceViewer)));
			detectors.add(new ProofObligationHyperlinkDetector(EventBTextEditor.this));
			// The inherited array may be null, so it is appended only when present.
			IHyperlinkDetector[] inherited = super.getHyperlinkDetectors(sourceViewer);
			if (inherited != null) {
				detectors.addAll(Arrays.asList(inherited));
			}
			return detectors.toArray(new IHyperlinkDetector[detectors.size()]);
		}

		@Override
		public IQuickAssistAssistant getQuickAssistAssistant(ISourceViewer sourceViewer) {
			// A new assistant is built on each call, and every one of them delegates to a
			// processor bound to this editor.
			QuickAssistAssistant assistant = new QuickAssistAssistant();
			assistant.setQuickAssistProcessor(new EventBQuickAssistProcessor(EventBTextEditor.this));
			assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
			return assistant;
		}
	}

	/**
	 * The editor's one hover, created with its viewer.
	 */
	private EventBTextHover getHover(ISourceViewer sourceViewer) {
		// The hover is created on the first call, whether that call comes from hovering or from
		// the hyperlink setup. The viewer from that first call is kept, and later calls ignore
		// their argument.
		if (hover == null) {
			// Problems, tasks and bookmarks are listed; occurrence marks are not.
			hover = new EventBTextHover(this, sourceViewer, new EventBTextHover.AnnotationFilter() {
				public boolean isShown(Annotation annotation) {
					// Only marker-backed annotations pass the filter, so the occurrence marks that
					// MarkOccurrencesSupport adds never appear in the hover.
					return annotation instanceof SimpleMarkerAnnotation;
				}
			});
		}
		return hover;
	}

	@Override
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) {
		// Must be a ProjectionViewer, because createPartControl casts getSourceViewer() to one.
		ProjectionViewer viewer = new ProjectionViewer(parent, ruler, getOverviewRuler(),
				isOverviewRulerVisible(), styles);
		// Called for its side effect: it creates the decoration support tied to this viewer before
		// the viewer is returned.
		getSourceViewerDecorationSupport(viewer);
		return viewer;
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		ProjectionViewer viewer = (ProjectionViewer) getSourceViewer();
		// Projection support and the folding provider must both be installed before the toggle
		// below, or enabling projection would have no provider to build folds.
		projectionSupport = new ProjectionSupport(viewer, getAnnotationAccess(), getSharedColors());
		projectionSupport.install();
		foldingProvider = new FoldingStructureProvider(viewer);
		foldingProvider.install();
		// Enabling projection builds the fold markers through the provider.
		viewer.doOperation(ProjectionViewer.TOGGLE);
		// Uses the plug-in's preference store, where TextEditorPlugin.start sets the default of
		// the mark-occurrences switch to true.
		markOccurrences = new MarkOccurrencesSupport(this, viewer,
				TextEditorPlugin.getPlugin().getPreferenceStore());
		markOccurrences.install();
		// The constructor registers a workspace listener and schedules the first index build
		// immediately. It reads the editor input, which is already set by this point.
		proofStatusSupport = new ProofStatusSupport(this);
	}

	/**
	 * Null until createPartControl has run.
	 */
	public ProofStatusSupport getProofStatusSupport() {
		return proofStatusSupport;
	}

	/**
	 * True from the editor's creation until it is disposed.
	 */
	public boolean isEditorAlive() {
		return alive;
	}

	@Override
	public void dispose() {
		// Cleared before the helpers are torn down, so any check of isEditorAlive already sees the
		// editor as gone.
		alive = false;
		// Each helper is null-checked because dispose can run even when createPartControl never
		// did.
		if (markOccurrences != null) {
			markOccurrences.uninstall();
		}
		if (foldingProvider != null) {
			foldingProvider.uninstall();
		}
		if (projectionSupport != null) {
			projectionSupport.dispose();
		}
		if (hover != null) {
			hover.dispose();
		}
		if (proofStatusSupport != null) {
			proofStatusSupport.dispose();
		}
		super.dispose();
	}
}
