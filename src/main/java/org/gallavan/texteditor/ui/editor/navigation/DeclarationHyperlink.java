/*
 * Opens one declaration: if its file differs from the current editor's file, that file is opened
 * in the editor with the given id first. The name is then located by DeclarationLocator in the
 * target editor's current document text, and selected and revealed. A declaration with no file, or
 * the current file, is located in the current editor.
 */
package org.gallavan.texteditor.ui.editor.navigation;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.gallavan.texteditor.ui.TextEditorPlugin;
import org.gallavan.texteditor.ui.editor.EventBTextEditor;
import org.gallavan.texteditor.ui.editor.hover.HoverIndex;

/**
 * "Open Declaration" link. Locates the declaration in the target document
 * when the link is opened.
 */
public class DeclarationHyperlink implements IHyperlink {
	
	private final EventBTextEditor editor;
	private final IRegion region;
	private final HoverIndex.Declaration declaration;
	
	public DeclarationHyperlink(EventBTextEditor editor, IRegion region,
			HoverIndex.Declaration declaration) {
		this.editor = editor;
		this.region = region;
		this.declaration = declaration;
	}

	public IRegion getHyperlinkRegion() {
		return region;
	}

	public String getTypeLabel() {
		return null;
	}

	public String getHyperlinkText() {
		return "Open Declaration";
	}

	public void open() {
		EventBTextEditor target = editor;
		IFile currentFile = editor.getEditorInput() instanceof IFileEditorInput
				? ((IFileEditorInput) editor.getEditorInput()).getFile() : null;
		// A null file means the declaration lives in the current editor, so target stays as it is.
		IFile targetFile = declaration.file;
		if (targetFile != null && !targetFile.equals(currentFile)) {
			try {
				IEditorPart part = IDE.openEditor(
						editor.getSite().getPage(), targetFile,
						"org.gallavan.texteditor.ui.texteditor");
				// Only an EventBTextEditor is used as the target; any other part returned by
				// openEditor ends the open with nothing selected.
				if (!(part instanceof EventBTextEditor)) {
					return;
				}
				target = (EventBTextEditor) part;
			} catch (PartInitException e) {
				// An editor that cannot be opened is logged as an error and nothing else happens.
				TextEditorPlugin.getPlugin().getLog().log(
						new Status(IStatus.ERROR, "org.gallavan.texteditor.ui",
								"Cannot open " + targetFile.getName(), e));
				return;
			}
		}
		IDocument document = target.getDocumentProvider().getDocument(
				target.getEditorInput());
		if (document == null) {
			return;
		}
		// The position is searched in the text as it is at open time, so edits made after the link
		// was detected do not shift the selection.
		IRegion location = DeclarationLocator.find(document.get(),
				declaration.kind, declaration.name, declaration.event);
		// When the name cannot be found, the target editor remains open and no selection is made.
		if (location != null) {
			target.selectAndReveal(location.getOffset(), location.getLength());
		}
	}
}
