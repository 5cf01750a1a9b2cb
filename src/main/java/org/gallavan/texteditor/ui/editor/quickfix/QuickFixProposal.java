package org.gallavan.texteditor.ui.editor.quickfix;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.gallavan.texteditor.ui.editor.EventBTextEditor;
import org.gallavan.ui.EventBUIPlugin;

/**
 * The proposal of one quick fix: applying it edits the text and selects the placeholder left for
 * the user to complete.
 */
public class QuickFixProposal implements ICompletionProposal {

	private final DeclarationQuickFixes.Fix fix;
	private final EventBTextEditor editor;

	public QuickFixProposal(DeclarationQuickFixes.Fix fix, EventBTextEditor editor) {
		this.fix = fix;
		this.editor = editor;
	}

	@Override
	public void apply(IDocument document) {
		try {
			IRegion placeholder = fix.change.apply(document);
			if (placeholder != null)
				editor.selectAndReveal(placeholder.getOffset(), placeholder.getLength());
		} catch (BadLocationException e) {
			// The document changed since the fix was computed; it is left as it is.
		}
	}

	@Override
	public Point getSelection(IDocument document) {
		// The editor selects the placeholder itself in apply.
		return null;
	}

	@Override
	public String getAdditionalProposalInfo() {
		return null;
	}

	@Override
	public String getDisplayString() {
		return fix.label;
	}

	@Override
	public Image getImage() {
		return EventBUIPlugin.getDefault().getImageRegistry().get(fix.image);
	}

	@Override
	public IContextInformation getContextInformation() {
		return null;
	}
}
