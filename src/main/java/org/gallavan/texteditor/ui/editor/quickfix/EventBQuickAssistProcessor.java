/*
 * Quick assist for the Event-B editor: on invocation it takes the whole document text and the
 * caret offset, loads the project structure of the edited file when it can, and wraps each
 * declaration fix computed for the identifier at that offset in a proposal bound to the editor. It
 * returns null when there is no document or no fix applies.
 */
package org.gallavan.texteditor.ui.editor.quickfix;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.ui.IFileEditorInput;
import org.gallavan.texteditor.ui.editor.EventBTextEditor;
import org.gallavan.texteditor.ui.editor.refactoring.ProjectStructure;
import org.rodinp.core.RodinDBException;

public class EventBQuickAssistProcessor implements IQuickAssistProcessor {

	private final EventBTextEditor editor;

	public EventBQuickAssistProcessor(EventBTextEditor editor) {
		this.editor = editor;
	}

	@Override
	public ICompletionProposal[] computeQuickAssistProposals(IQuickAssistInvocationContext context) {
		IDocument document = context.getSourceViewer().getDocument();
		if (document == null)
			return null;
		List<DeclarationQuickFixes.Fix> fixes = DeclarationQuickFixes.compute(document.get(), context.getOffset(),
				readStructure());
		if (fixes.isEmpty())
			return null;
		ICompletionProposal[] proposals = new ICompletionProposal[fixes.size()];
		for (int i = 0; i < proposals.length; i++)
			proposals[i] = new QuickFixProposal(fixes.get(i), editor);
		return proposals;
	}

	/**
	 * Null when the input is not a workspace file or the Rodin database cannot be read; the fixes
	 * then rely only on names in the current text and offer no context references.
	 */
	private ProjectStructure readStructure() {
		if (editor == null || !(editor.getEditorInput() instanceof IFileEditorInput))
			return null;
		IFile file = ((IFileEditorInput) editor.getEditorInput()).getFile();
		try {
			return ProjectStructure.read(file.getProject());
		} catch (RodinDBException e) {
			return null;
		}
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public boolean canFix(Annotation annotation) {
		return false;
	}

	@Override
	public boolean canAssist(IQuickAssistInvocationContext invocationContext) {
		// Every invocation is accepted; whether anything is offered is decided when proposals are
		// computed.
		return true;
	}

}
