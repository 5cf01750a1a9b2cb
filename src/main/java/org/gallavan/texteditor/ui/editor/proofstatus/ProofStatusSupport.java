package org.gallavan.texteditor.ui.editor.proofstatus;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.gallavan.texteditor.ui.TextEditorPlugin;
import org.gallavan.texteditor.ui.editor.EventBTextEditor;
import org.gallavan.texteditor.ui.editor.hover.EventBTextHover;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofStatusIndex.ProofObligation;

/**
 * Keeps the {@link ProofStatusIndex} of an editor's component up to date, and finds the labels
 * whose proof obligations the hover and the prove links show.
 */
public class ProofStatusSupport implements IResourceChangeListener {

	/**
	 * A label as written in the text: an invariant's, axiom's or formula's "@label", or the name
	 * of an event after its "event" keyword.
	 */
	public static final class LabelAt {
		public final int offset;
		public final int length;
		/** The enclosing event, or the event itself when label is null. */
		final String event;
		final String label;

		LabelAt(int offset, int length, String event, String label) {
			this.offset = offset;
			this.length = length;
			this.event = event;
			this.label = label;
		}

		/** The obligations of the labelled element in the index. */
		List<ProofObligation> in(ProofStatusIndex index) {
			return label == null ? index.forEvent(event) : index.forLabel(event, label);
		}
	}

	private final EventBTextEditor editor;
	/**
	 * The background job replaces this whole object and the UI thread reads it.
	 */
	private volatile ProofStatusIndex index = ProofStatusIndex.EMPTY;
	private final Job indexJob;

	public ProofStatusSupport(EventBTextEditor editor) {
		this.editor = editor;
		this.indexJob = new Job("Updating proof status information") {
			protected IStatus run(IProgressMonitor monitor) {
				IFile f = getFile();
				if (f != null && f.exists()) {
					try {
						index = ProofStatusIndex.build(f);
					} catch (Exception e) {
						index = ProofStatusIndex.EMPTY;
						TextEditorPlugin.getPlugin().getLog().log(
								new Status(IStatus.WARNING, "org.gallavan.texteditor.ui",
										"Could not read the proof status of " + f.getName(), e));
					}
				}
				return Status.OK_STATUS;
			}
		};
		indexJob.setSystem(true);
		indexJob.setPriority(Job.SHORT);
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

	/**
	 * Rebuilds the index when the component or its proof status (.bps) changes.
	 */
	public void resourceChanged(IResourceChangeEvent event) {
		IFile f = getFile();
		if (f == null || event.getDelta() == null) {
			return;
		}
		if (event.getDelta().findMember(f.getFullPath()) != null
				|| event.getDelta().findMember(f.getFullPath().removeFileExtension()
						.addFileExtension("bps")) != null) {
			indexJob.schedule(200);
		}
	}

	/**
	 * Returns the label at the offset, or null. A "@label" inside an event stands for that
	 * event's formula, outside events for an invariant or axiom; the name after "event" stands for
	 * the event itself.
	 */
	public static LabelAt findLabel(String text, int offset) {
		if (offset < 0 || offset > text.length()) {
			return null;
		}
		int start = offset < text.length() && text.charAt(offset) == '@' ? offset + 1 : offset;
		while (start > 0 && isIdentifierPart(text.charAt(start - 1))) {
			--start;
		}
		int end = start;
		while (end < text.length() && isIdentifierPart(text.charAt(end))) {
			++end;
		}
		if (end == start) {
			return null;
		}
		String name = text.substring(start, end);
		if (start > 0 && text.charAt(start - 1) == '@') {
			return new LabelAt(start - 1, end - start + 1,
					EventBTextHover.findEvent(text, start), name);
		}
		int keywordEnd = start;
		while (keywordEnd > 0 && Character.isWhitespace(text.charAt(keywordEnd - 1))) {
			--keywordEnd;
		}
		boolean afterEvent = keywordEnd < start && text.startsWith("event", keywordEnd - 5)
				&& (keywordEnd == 5 || !isIdentifierPart(text.charAt(keywordEnd - 6)));
		return afterEvent ? new LabelAt(start, end - start, name, null) : null;
	}

	private static boolean isIdentifierPart(char c) {
		return Character.isJavaIdentifierPart(c) || c == '\'';
	}

	/**
	 * The proof obligations that stem from the labelled element, in the index's name order.
	 */
	public List<ProofObligation> getObligations(LabelAt label) {
		if (label == null) {
			return Collections.emptyList();
		}
		return label.in(index);
	}
}
