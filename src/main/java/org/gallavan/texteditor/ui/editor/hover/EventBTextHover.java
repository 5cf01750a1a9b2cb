/*
 * Builds the hover for the Event-B editor from three sources: messages of annotations overlapping
 * the hovered word, symbol text looked up in a HoverIndex, and proof obligations for the label
 * under the cursor. When obligations exist they take over the hover as a
 * ProofObligationHoverInput; otherwise the HTML text is returned. The index is rebuilt off the UI
 * thread by a job scheduled once at construction and again 200 ms after any post-change workspace
 * delta touching a file with one of four extensions in the edited file's project. The job replaces
 * the volatile index in a single assignment, so a hover reads either the old or the new index.
 * getHoverInfo2 records which kind of input it returned so getHoverControlCreator can return the
 * matching creator, and dispose unregisters the listener and cancels the job.
 */
package org.gallavan.texteditor.ui.editor.hover;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.editors.text.EditorsUI;
import org.gallavan.texteditor.ui.TextEditorPlugin;
import org.gallavan.texteditor.ui.editor.EventBTextEditor;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofObligationHoverInput;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofObligationInformationControl;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofStatusIndex;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofStatusSupport;

/**
 * Provide a Hover for Event-B Text Editor.
 *
 */
public class EventBTextHover implements ITextHover, ITextHoverExtension,
		ITextHoverExtension2, IResourceChangeListener {
	
	/**
	 * Decides which annotations are listed as problems in the hover.
	 */
	public interface AnnotationFilter {
		boolean isShown(Annotation annotation);
	}
	
	/**
	 * Captures the label written after "event"; the lookbehind rejects "event" at the end of a
	 * longer word, and the required whitespace keeps the keyword "events" from matching.
	 */
	private static final Pattern EVENT =
			Pattern.compile("(?<![\\w'])event\\s+([\\w']+)");
	/**
	 * Matches only the standalone keyword "events"; both lookarounds reject it inside a longer
	 * identifier.
	 */
	private static final Pattern EVENTS =
			Pattern.compile("(?<![\\w'])events(?![\\w'])");
	
	private final EventBTextEditor editor;
	private final ISourceViewer sourceViewer;
	private final AnnotationFilter annotationFilter;
	
	/**
	 * Starts as EMPTY so hovers before the first job run see an index, not null; volatile because
	 * the job thread writes it while the hover thread reads it.
	 */
	private volatile HoverIndex index = HoverIndex.EMPTY;
	// whether the last hover produced proof obligations,
	// so getHoverControlCreator can pick the matching control creator
	private volatile boolean lastWasProofObligations = false;
	private final IInformationControlCreator textControlCreator =
			new IInformationControlCreator() {
				public IInformationControl createInformationControl(Shell parent) {
					return new DefaultInformationControl(parent,
							EditorsUI.getTooltipAffordanceString());
				}
			};
	private final IInformationControlCreator proofObligationControlCreator =
			new ProofObligationInformationControl.Creator(EditorsUI
					.getTooltipAffordanceString());
	
	public EventBTextHover(EventBTextEditor editor,
			ISourceViewer sourceViewer, AnnotationFilter annotationFilter) {
		this.editor = editor;
		this.sourceViewer = sourceViewer;
		this.annotationFilter = annotationFilter;
		// With no file input, or a file that no longer exists, the job does nothing and the
		// previous index stays in place.
		this.indexJob = new Job("Updating Camille hover information") {
			protected IStatus run(IProgressMonitor monitor) {
				IFile f = getFile();
				if (f != null && f.exists()) {
					HoverIndex newIndex;
					try {
						// Any Exception or LinkageError from the build becomes an index that
						// carries the problem, so hovers can report it instead of the job failing.
						newIndex = HoverIndex.build(f);
					} catch (Exception e) {
						newIndex = HoverIndex.failed(e);
					} catch (LinkageError e) {
						newIndex = HoverIndex.failed(e);
					}
					// The index is replaced before logging, so even a failed build stops serving
					// the old data.
					index = newIndex;
					if (newIndex.getProblem() != null) {
						TextEditorPlugin.getPlugin().getLog().log(
								new Status(IStatus.WARNING, "org.gallavan.texteditor.ui",
										"Could not read all hover information for "
												+ f.getName(), newIndex.getProblem()));
					}
				}
				// The job always reports success; build problems go only to the plugin log as
				// warnings.
				return Status.OK_STATUS;
			}
		};
		indexJob.setSystem(true);
		indexJob.setPriority(Job.SHORT);
		
		// Only POST_CHANGE events are delivered, that is, after the workspace has applied the
		// change.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this,
				IResourceChangeEvent.POST_CHANGE);
		indexJob.schedule();
	}

	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		indexJob.cancel();
	}

	private IFile getFile() {
		IEditorInput input = editor.getEditorInput();
		return input instanceof IFileEditorInput
				? ((IFileEditorInput) input).getFile() : null;
	}

	public void resourceChanged(IResourceChangeEvent event) {
		IFile f = getFile();
		if (f == null || event.getDelta() == null) {
			return;
		}
		// Narrows the delta to the edited file's project; findMember gives null when nothing in
		// that project changed.
		IResourceDelta delta = event.getDelta().findMember(
				f.getProject().getFullPath());
		if (delta == null) {
			return;
		}
		// A one-element array lets the anonymous visitor set a flag the method reads afterwards.
		final boolean[] relevant = new boolean[1];
		try {
			delta.accept(new IResourceDeltaVisitor() {
				public boolean visit(IResourceDelta d) {
					IResource r = d.getResource();
					if (r.getType() == IResource.FILE) {
						String ext = r.getFileExtension();
						if ("bum".equals(ext) || "buc".equals(ext)
								|| "bcm".equals(ext) || "bcc".equals(ext)) {
							relevant[0] = true;
						}
					}
					// Once a matching file has been seen, returning false stops the visitor from
					// descending into further children.
					return !relevant[0];
				}
			});
		} catch (CoreException e) {
			// If the delta cannot be walked, the index is rebuilt anyway rather than left possibly
			// out of date.
			relevant[0] = true;
		}
		if (relevant[0]) {
			indexJob.schedule(200);
		}
	}

	/**
	 * Grows a region outward from offset over identifier characters (Java identifier parts plus
	 * the prime). For "x' := y" with offset 1, start falls back to 0 and end stops at 2, giving
	 * (0,2) = "x'". On a non-word character such as ':' at offset 3, a one-character region is
	 * returned so annotations on operators can still hover; at the end of the text null is
	 * returned.
	 */
	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		IDocument document = textViewer.getDocument();
		if (document == null) {
			return null;
		}
		try {
			int start = offset;
			while (start > 0 && isIdentifierPart(document.getChar(start - 1))) {
				--start;
			}
			int end = offset;
			while (end < document.getLength()
					&& isIdentifierPart(document.getChar(end))) {
				++end;
			}
			if (end > start) {
				return new Region(start, end - start);
			}
			return offset < document.getLength() ? new Region(offset, 1) : null;
		} catch (BadLocationException e) {
			return null;
		}
	}

	private static boolean isIdentifierPart(char c) {
		return Character.isJavaIdentifierPart(c) || c == '\'';
	}

	/**
	 * @deprecated the information can contain HTML mark up;
	 * the HTML instance variant {@link #getHoverInfo2(ITextViewer, IRegion)} is used instead
	 */
	@Deprecated
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		Object info = getHoverInfo2(textViewer, hoverRegion);
		return info != null ? info.toString() : null;
	}

	public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion) {
		if (hoverRegion == null) {
			return null;
		}
		String problems = getProblems(hoverRegion);
		String symbolInfo = null;
		IDocument document = textViewer.getDocument();
		if (document != null) {
			try {
				String word = document.get(hoverRegion.getOffset(),
						hoverRegion.getLength());
				// The one-character region over an operator fails this test, so only words are
				// looked up in the index.
				if (word.length() > 0 && isIdentifierPart(word.charAt(0))) {
					HoverIndex idx = index;
					// The word is looked up together with the enclosing event label from
					// findEvent, which is null outside the events section.
					String info = idx.lookup(word, findEvent(document.get(),
							hoverRegion.getOffset()));
					if (info != null) {
						symbolInfo = toHtml(info);
					} else if (idx.getProblem() != null
							&& !Character.isDigit(word.charAt(0))) {
						symbolInfo = "<i>No Camille hover information available: "
								+ escape(String.valueOf(idx.getProblem().getMessage()))
								+ "</i>";
					}
				}
			} catch (BadLocationException e) {
				// ignore
			}
		}
		String defaultHover;
		if (problems != null && symbolInfo != null) {
			defaultHover = problems + "<br><br>" + symbolInfo;
		} else if (problems != null) {
			defaultHover = problems;
		} else {
			defaultHover = symbolInfo;
		}
		ProofStatusSupport support = editor.getProofStatusSupport();
		if (support != null && document != null) {
			String text = document.get();
			ProofStatusSupport.LabelAt label = ProofStatusSupport.findLabel(text,
					hoverRegion.getOffset());
			List<ProofStatusIndex.ProofObligation> obligations = support.getObligations(label);
			// Obligations replace the text hover: the HTML built above is turned back into plain
			// text and handed over with the component name.
			if (!obligations.isEmpty()) {
				lastWasProofObligations = true;
				return new ProofObligationHoverInput(
						defaultHover != null ? htmlToText(defaultHover) : "",
						componentName(), obligations);
			}
		}
		// Reset on every other path so the next getHoverControlCreator call returns the plain text
		// control.
		lastWasProofObligations = false;
		return defaultHover;
	}

	/**
	 * For a file at "/P/m0.bum" this gives "m0"; without a file input it gives "".
	 */
	private String componentName() {
		IFile f = getFile();
		return f != null
				? f.getFullPath().removeFileExtension().lastSegment()
				: "";
	}

	/**
	 * Reverses escape() and the <br> joins made in this class. "&amp;" is replaced last, so
	 * "&amp;lt;" becomes "&lt;" and not "<".
	 */
	private static String htmlToText(String html) {
		// Each <br> becomes a newline before the generic tag removal, which would otherwise drop
		// the line breaks together with the other tags.
		return html.replace("<br>", "\n").replaceAll("<[^>]*>", "")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private String getProblems(IRegion hoverRegion) {
		IAnnotationModel model = sourceViewer.getAnnotationModel();
		if (model == null) {
			return null;
		}
		// The LinkedHashSet drops messages that are repeated word for word while keeping the
		// model's iteration order.
		Set<String> texts = new LinkedHashSet<String>();
		Iterator<?> it = model.getAnnotationIterator();
		while (it.hasNext()) {
			Annotation annotation = (Annotation) it.next();
			if (!annotation.isMarkedDeleted()
					&& annotation.getText() != null
					&& annotationFilter.isShown(annotation)
					// proof-status annotations are not listed as problems
					&& !annotation.getType().startsWith("org.gallavan.texteditor.ui.proof.")) {
				Position position = model.getPosition(annotation);
				// A zero-length hover region is widened to one character so an annotation at that
				// offset still counts as overlapping.
				if (position != null
						&& position.overlapsWith(hoverRegion.getOffset(),
								Math.max(1, hoverRegion.getLength()))) {
					texts.add(escape(annotation.getText()));
				}
			}
		}
		if (texts.isEmpty()) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (String text : texts) {
			if (builder.length() > 0) {
				builder.append("<br>");
			}
			builder.append(text);
		}
		return builder.toString();
	}

	/** Turns hover text into simple multi-line HTML, the first line in bold. */
	static String toHtml(String text) {
		// The limit -1 keeps trailing empty lines, so "c\nINT\n" becomes "<b>c</b><br>INT<br>".
		String[] lines = text.split("\n", -1);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < lines.length; ++i) {
			if (i == 0) {
				builder.append("<b>").append(escape(lines[i])).append("</b>");
			} else {
				builder.append("<br>").append(escape(lines[i]));
			}
		}
		return builder.toString();
	}

	private static String escape(String text) {
		// "&" is escaped first so the entities made next are not escaped twice: "<" becomes
		// "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">",
				"&gt;");
	}

	public HoverIndex getIndex() {
		return index;
	}

	/**
	 * Returns the nearest "event label" starting before offset, or null when
	 * the text has no "events" keyword or its first one lies after offset.
	 */
	public static String findEvent(String text, int offset) {
		// Only the first "events" match is checked: null when it is missing or starts after
		// offset.
		Matcher event = EVENTS.matcher(text);
		if (!event.find() || event.start() > offset) {
			return null;
		}
		String found = null;
		// Keeps the last "event <label>" starting strictly before offset; for "events event a ...
		// event b x" with offset on x, the result is "b".
		Matcher m = EVENT.matcher(text);
		while (m.find() && m.start() < offset) {
			found = m.group(1);
		}
		return found;
	}
	/**
	 * Final field assigned in the constructor, where the job is created.
	 */
	private final Job indexJob;


	/**
	 * Returns the control used to display the information, matching the
	 * kind of information produced by the last hover.
	 */
	public IInformationControlCreator getHoverControlCreator()
	{
		// Relies on getHoverInfo2 having run for the same hover, since the flag holds only the
		// last result.
		return lastWasProofObligations
				? proofObligationControlCreator : textControlCreator;
	}
}
