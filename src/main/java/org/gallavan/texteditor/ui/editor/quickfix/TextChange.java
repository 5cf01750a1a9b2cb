package org.gallavan.texteditor.ui.editor.quickfix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.text.undo.DocumentUndoManagerRegistry;
import org.eclipse.text.undo.IDocumentUndoManager;

/**
 * Text edits computed against one text, applied together. An edit may hold a placeholder: a part
 * of its new text that the user is meant to complete.
 */
public final class TextChange {

	private static final class Edit {
		final int offset;
		final int length;
		final String text;
		/** The placeholder's start inside the text, or -1. */
		final int placeholderStart;
		final int placeholderLength;

		Edit(int offset, int length, String text, int placeholderStart, int placeholderLength) {
			this.offset = offset;
			this.length = length;
			this.text = text;
			this.placeholderStart = placeholderStart;
			this.placeholderLength = placeholderLength;
		}
	}

	private final List<Edit> edits = new ArrayList<Edit>();

	public TextChange insert(int offset, String text) {
		return replace(offset, 0, text);
	}

	public TextChange replace(int offset, int length, String text) {
		return replace(offset, length, text, -1, 0);
	}

	/**
	 * Replaces a range; the placeholder lies inside the new text.
	 */
	public TextChange replace(int offset, int length, String text, int placeholderStart,
			int placeholderLength) {
		edits.add(new Edit(offset, length, text, placeholderStart, placeholderLength));
		return this;
	}

	public TextChange insertWithPlaceholder(int offset, String before, String placeholder,
			String after) {
		return replace(offset, 0, before + placeholder + after, before.length(), placeholder.length());
	}

	/**
	 * Applies every edit to the document as one compound change, so one undo reverts them all.
	 * Edits at one offset keep the order they were added in.
	 * 
	 * @return the region of the first placeholder in the new text, or null
	 */
	public IRegion apply(IDocument document) throws BadLocationException {
		List<Edit> ordered = new ArrayList<Edit>(edits);
		// The sort is stable, so edits at one offset stay in the order they were added in.
		Collections.sort(ordered, new Comparator<Edit>() {
			@Override
			public int compare(Edit a, Edit b) {
				return Integer.compare(a.offset, b.offset);
			}
		});
		IRegion placeholder = null;
		int shift = 0;
		for (Edit edit : ordered) {
			if (placeholder == null && edit.placeholderStart >= 0)
				placeholder = new Region(edit.offset + shift + edit.placeholderStart,
						edit.placeholderLength);
			shift += edit.text.length() - edit.length;
		}
		// Applied from the last to the first, every offset still refers to the original text.
		IDocumentUndoManager undo = DocumentUndoManagerRegistry.getDocumentUndoManager(document);
		if (undo != null)
			undo.beginCompoundChange();
		try {
			for (int i = ordered.size() - 1; i >= 0; i--)
				document.replace(ordered.get(i).offset, ordered.get(i).length, ordered.get(i).text);
		} finally {
			if (undo != null)
				undo.endCompoundChange();
		}
		return placeholder;
	}
}
