/*
 * Produces at most one "Open Declaration" link for the word at the cursor. findWord picks the
 * word, and findDeclaration resolves it through the hover's index and then by scanning the current
 * text with DeclarationLocator. It uses EventBTextHover.findEvent for the event context, so links
 * and hovers treat the same words as belonging to the same event. No link is offered when the word
 * already is the declaration.
 */
package org.gallavan.texteditor.ui.editor.navigation;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.ui.IFileEditorInput;
import org.gallavan.texteditor.ui.editor.EventBTextEditor;
import org.gallavan.texteditor.ui.editor.codecompletion.StructureAnalyzer;
import org.gallavan.texteditor.ui.editor.hover.EventBTextHover;
import org.gallavan.texteditor.ui.editor.hover.HoverIndex;

/**
 * Detects "Open Declaration" hyperlinks for the Event-B text editor.
 * Resolution order: abstract event (after refines/extends) ->
 * declarations from the hover index -> local source scan (parameters,
 * variables, constants, sets, events).
 */
public class DeclarationHyperlinkDetector implements IHyperlinkDetector {

	/**
	 * Tried in this order and the first hit wins, so a parameter of the enclosing event is chosen
	 * over a variable, constant, set or event of the same name.
	 */
	private static final HoverIndex.Declaration.Kind[] LOCAL_KINDS = {
			HoverIndex.Declaration.Kind.PARAMETER,
			HoverIndex.Declaration.Kind.VARIABLE,
			HoverIndex.Declaration.Kind.CONSTANT,
			HoverIndex.Declaration.Kind.CARRIER_SET,
			HoverIndex.Declaration.Kind.EVENT };

	private final EventBTextEditor editor;
	private final EventBTextHover hover;

	public DeclarationHyperlinkDetector(EventBTextEditor editor,
			EventBTextHover hover) {
		this.editor = editor;
		this.hover = hover;
	}

	public IHyperlink[] detectHyperlinks(ITextViewer viewer, IRegion region,
			boolean canShowMultipleHyperlinks) {
		IDocument document = viewer.getDocument();
		if (document == null || region == null) {
			return null;
		}
		IRegion wordRegion = findWord(document, region.getOffset());
		if (wordRegion == null) {
			return null;
		}
		HoverIndex.Declaration declaration = findDeclaration(document,
				wordRegion);
		if (declaration == null) {
			return null;
		}
		// Exactly one link is returned, whatever canShowMultipleHyperlinks says.
		return new IHyperlink[] { new DeclarationHyperlink(editor, wordRegion,
				declaration) };
	}

	private HoverIndex.Declaration findDeclaration(IDocument document,
			IRegion wordRegion) {
		String text = document.get();
		String name = text.substring(wordRegion.getOffset(),
				wordRegion.getOffset() + wordRegion.getLength());
		// Null outside the events section, which skips the abstract-event lookup and leaves
		// parameters unresolvable by the source scan.
		String event = EventBTextHover.findEvent(text,
				wordRegion.getOffset());
		HoverIndex index = hover.getIndex();

		HoverIndex.Declaration result = null;
		// an event name after refines/extends points to the abstract event
		String keyword = StructureAnalyzer.findReferenceKeyword(text,
				wordRegion.getOffset());
		// Only inside an event, and only when refines or extends comes before the word, is the
		// name taken as an abstract event.
		if (event != null && ("refines".equals(keyword) || "extends".equals(keyword))) {
			result = index.findAbstractEvent(name);
		}
		if (result == null) {
			// declarations via the hover index
			result = index.findDeclaration(name, event);
		}
		IFile currentFile = getCurrentFile();
		if (result == null) {
			// local declarations straight from the source text
			for (HoverIndex.Declaration.Kind kind : LOCAL_KINDS) {
				// Each kind is located in the current text; a hit yields a declaration in the
				// current file within the current event.
				if (DeclarationLocator.find(text, kind, name, event) != null) {
					result = new HoverIndex.Declaration(kind, name,
							currentFile, event);
					break;
				}
			}
		}
		if (result == null) {
			return null;
		}
		// no link on the declaration itself
		if (result.file == null || result.file.equals(currentFile)) {
			IRegion location = DeclarationLocator.find(text, result.kind,
					result.name, result.event);
			if (location == null || location.getOffset() == wordRegion
					.getOffset()) {
				return null;
			}
		}
		return result;
	}

	private IFile getCurrentFile() {
		return editor.getEditorInput() instanceof IFileEditorInput
				? ((IFileEditorInput) editor.getEditorInput()).getFile()
				: null;
	}

	/**
	 * Same outward scan as the hover region, but an empty word gives null instead of a
	 * one-character region.
	 */
	private static IRegion findWord(IDocument document, int offset) {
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
			if (end == start) {
				return null;
			}
			// no link on words attached to '@'
			if (document.getChar(start) == '@'
					|| (start > 0 && document.getChar(start - 1) == '@')) {
				return null;
			}
			return new Region(start, end - start);
		} catch (BadLocationException e) {
			return null;
		}
	}

	private static boolean isIdentifierPart(char c) {
		return Character.isJavaIdentifierPart(c) || c == '\'';
	}
}
