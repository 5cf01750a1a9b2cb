package org.gallavan.texttools;

import org.gallavan.texteditor.ui.editor.refactoring.EventBTokens;

/**
 * Finds the name of the component declared by a machine or context text.
 */
public final class ComponentNameUtil {

	/**
	 * Where the component name stands in the text.
	 */
	public static final class NameInfo {
		public final int offset;
		private final int length;

		NameInfo(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}

		public int getLength() {
			return length;
		}
	}

	private ComponentNameUtil() {
		// utility class
	}

	/**
	 * Returns the name after the leading "machine" or "context" keyword, comments skipped, or
	 * null when the text does not start with one of them followed by a name.
	 */
	public static NameInfo findComponentName(String text) {
		EventBTokens tokens = new EventBTokens(text);
		if (tokens.getTokens().size() < 2)
			return null;
		EventBTokens.Token keyword = tokens.get(0);
		EventBTokens.Token name = tokens.get(1);
		if (keyword.kind != EventBTokens.Kind.IDENTIFIER || name.kind != EventBTokens.Kind.IDENTIFIER
				|| !("machine".equals(keyword.text) || "context".equals(keyword.text)))
			return null;
		return new NameInfo(name.offset, name.text.length());
	}
}
