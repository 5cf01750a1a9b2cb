package org.gallavan.texteditor.ui.editor.quickfix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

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
	 * Applies every edit to the document in one replacement, so one undo reverts them all. Edits
	 * at one offset keep the order they were added in.
	 * 
	 * @return the region of the first placeholder in the new text, or null
	 */
	public IRegion apply(IDocument document) throws BadLocationException {
		if (edits.isEmpty())
			return null;
		List<Edit> sorted = new ArrayList<Edit>(edits);
		Collections.sort(sorted, new Comparator<Edit>() {
			@Override
			public int compare(Edit a, Edit b) {
				return Integer.compare(a.offset, b.offset);
			}
		});
		int start = sorted.get(0).offset;
		int end = start;
		for (Edit edit : sorted)
			end = Math.max(end, edit.offset + edit.length);
		String old = document.get(start, end - start);
		StringBuilder replacement = new StringBuilder();
		IRegion placeholder = null;
		int position = start;
		for (Edit edit : sorted) {
			if (edit.offset > position) {
				replacement.append(old, position - start, edit.offset - start);
				position = edit.offset;
			}
			if (placeholder == null && edit.placeholderStart >= 0)
				placeholder = new Region(start + replacement.length() + edit.placeholderStart,
						edit.placeholderLength);
			replacement.append(edit.text);
			position = Math.max(position, edit.offset + edit.length);
		}
		document.replace(start, end - start, replacement.toString());
		return placeholder;
	}
}
