/*
 * Walks an Event-B machine or context model and runs each predicate, expression and action formula
 * through RodinKeyboardCore.translate. It writes changed formulas back to the model and to their
 * recorded text positions, and queues the untranslated text with its document offset. After the
 * walk, the queued edits are applied to the live document on the UI thread, but only while the
 * editor is alive, auto-translation is on and the parsed document is still current. Edits run from
 * the highest offset down inside one compound change, replace only the differing middle of each
 * formula, and shift the cursor to match.
 */
package org.gallavan.texteditor.ui.build.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.swt.widgets.Display;
import org.gallavan.emf.core.EventBElement;
import org.gallavan.emf.core.EventBNamedCommentedComponentElement;
import org.gallavan.emf.core.EventBNamedCommentedExpressionElement;
import org.gallavan.emf.core.EventBNamedCommentedPredicateElement;
import org.gallavan.emf.core.context.Context;
import org.gallavan.emf.core.machine.Action;
import org.gallavan.emf.core.machine.Machine;
import org.gallavan.texteditor.ui.build.DocumentSnapshot;
import org.gallavan.texteditor.ui.editor.EventBTextEditor;
import org.gallavan.texttools.TextPositionUtil;
import org.gallavan.texttools.model.texttools.TextRange;
import org.rodinp.keyboard.core.RodinKeyboardCore;

public class FormulaTranslator {

	private IDocument document;
	private EventBTextEditor editor;
	/**
	 * Filled by the replace methods during one translateFormulas call and cleared at its start, so
	 * entries left from an earlier call are never applied.
	 */
	private final List<Replacement> pendingReplacements = new ArrayList<Replacement>();

	public void translateFormulas(EventBNamedCommentedComponentElement astRoot, IDocument document,
			EventBTextEditor editor) {
		this.document = document;
		this.editor = editor;

		pendingReplacements.clear();
		TreeIterator<EObject> iterator = EcoreUtil.getAllContents(astRoot, false);

		// Roots that are neither a Machine nor a Context queue nothing, and applyReplacements then
		// returns at once.
		if (astRoot instanceof Machine) {
			MachineTranslateSwitch switcher = new MachineTranslateSwitch(this);
			while (iterator.hasNext()) {
				EObject object = iterator.next();
				switcher.doSwitch(object);
			}
		} else if (astRoot instanceof Context) {
			ContextTranslateSwitch switcher = new ContextTranslateSwitch(this);
			while (iterator.hasNext()) {
				EObject object = iterator.next();
				switcher.doSwitch(object);
			}
		}
		applyReplacements();
	}

	public void replace(EventBNamedCommentedPredicateElement predicate) {
		String input = predicate.getPredicate();
		if (input != null) {
			String translatedInput = RodinKeyboardCore.translate(input);
			if (!input.equals(translatedInput)) {
				predicate.setPredicate(translatedInput);
				// The range is looked up with the old text, so the model's position data has to be
				// updated before the document edit is queued.
				TextRange range = updatePosition(predicate, input, translatedInput);
				updateDocument(input, range);
			}
		}
	}

	public void replace(EventBNamedCommentedExpressionElement expression) {
		String input = expression.getExpression();
		if (input != null) {
			String translatedInput = RodinKeyboardCore.translate(input);
			if (!input.equals(translatedInput)) {
				expression.setExpression(translatedInput);
				TextRange range = updatePosition(expression, input, translatedInput);
				updateDocument(input, range);
			}
		}
	}

	public void replace(Action action) {
		String input = action.getAction();
		if (input != null) {
			String translatedInput = RodinKeyboardCore.translate(input);
			if (!input.equals(translatedInput)) {
				action.setAction(translatedInput);
				TextRange range = updatePosition(action, input, translatedInput);
				updateDocument(input, range);
			}
		}
	}

	private void updateDocument(String input, TextRange range) {
		if (range == null) {
			return;
		}
		// The untranslated text is kept so that application can check the document still holds
		// exactly that text at this offset.
		pendingReplacements.add(new Replacement(range.getOffset(), input));
	}

	private void applyReplacements() {
		if (pendingReplacements.isEmpty() || editor == null) {
			return;
		}

		// The copy belongs to the runnable, which may run later, while the shared list is cleared
		// for the next call.
		final List<Replacement> replacements = new ArrayList<Replacement>(pendingReplacements);
		pendingReplacements.clear();
		final DocumentSnapshot snapshot = document instanceof DocumentSnapshot ? (DocumentSnapshot) document : null;
		// When parsing ran on a snapshot, edits go to the original live document that the snapshot
		// was taken from.
		final IDocument target = snapshot != null ? snapshot.getOriginal() : document;
		final EventBTextEditor targetEditor = editor;

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (!targetEditor.isEditorAlive() || !targetEditor.isAutoTranslationActive()) {
					return;
				}
				// If the original changed after the snapshot, the stored offsets may no longer
				// match, so the whole batch is dropped.
				if (snapshot != null && !snapshot.isUpToDate()) {
					return;
				}
				if (targetEditor.getDocumentProvider() == null
						|| target != targetEditor.getDocumentProvider().getDocument(targetEditor.getEditorInput())) {
					return;
				}
				applyReplacements(targetEditor, target, replacements);
			}
		};

		// On the UI thread the edits run at once; from any other thread they are posted to the
		// display with asyncExec.
		if (Display.getCurrent() != null) {
			runnable.run();
		} else {
			Display.getDefault().asyncExec(runnable);
		}
	}

	private static void applyReplacements(EventBTextEditor editor, IDocument target, List<Replacement> replacements) {
		int cursorOffset = editor.getCursorOffset();
		int newCursorOffset = cursorOffset;
		boolean changed = false;
		boolean focused = editor.hasTextFocus();

		List<Replacement> sorted = new ArrayList<Replacement>(replacements);
		// Descending offsets keep pending offsets valid: with edits at 5 and 20, changing 20 first
		// leaves position 5 untouched.
		Collections.sort(sorted, new Comparator<Replacement>() {
			@Override
			public int compare(Replacement r1, Replacement r2) {
				return Integer.compare(r2.offset, r1.offset);
			}
		});

		IRewriteTarget rewriteTarget = editor.getAdapter(IRewriteTarget.class);
		if (rewriteTarget != null) {
			rewriteTarget.beginCompoundChange();
		}

		try {
			for (Replacement replacement : sorted) {
				try {
					int offset = replacement.offset;
					int length = replacement.original.length();
					if (offset < 0 || offset + length > target.getLength()) {
						continue;
					}
					// An edit is skipped when the text at its offset no longer equals the
					// untranslated formula.
					if (!replacement.original.equals(target.get(offset, length))) {
						continue;
					}

					// At the document end a line break is assumed, so trailing empty braces count
					// as ending a line.
					char followingChar = offset + length < target.getLength() ? target.getChar(offset + length)
							: '\n';
					// Without text focus, all braces are translated, because translateAllBraces is
					// passed as true.
					String translated = translateForEditor(replacement.original, followingChar, !focused);
					// Only translations no longer than the original are applied, which keeps the
					// prefix and suffix loops inside the original's bounds.
					if (translated.length() > length || translated.equals(replacement.original)) {
						continue;
					}

					// Example: original "xABy" and translated "xZy" give prefix 1 and suffix 1, so
					// only "AB" at offset+1 to offset+3 becomes "Z".
					int prefix = 0;
					while (prefix < translated.length()
							&& replacement.original.charAt(prefix) == translated.charAt(prefix)) {
						prefix++;
					}
					// The bound of translated.length() - prefix stops the suffix from overlapping
					// the matched prefix.
					int suffix = 0;
					while (suffix < translated.length() - prefix && replacement.original
							.charAt(length - 1 - suffix) == translated.charAt(translated.length() - 1 - suffix)) {
						suffix++;
					}

					int start = offset + prefix;
					int oldEnd = offset + length - suffix;
					String newPart = translated.substring(prefix, translated.length() - suffix);
					target.replace(start, oldEnd - start, newPart);
					changed = true;

					// A cursor at or after the old end moves by the length change, for example
					// offset+4 becomes offset+3 in the example above. A cursor inside the span is
					// clamped to the end of the new text.
					if (newCursorOffset >= oldEnd) {
						newCursorOffset += newPart.length() - (oldEnd - start);
					} else if (newCursorOffset > start) {
						newCursorOffset = Math.min(newCursorOffset, start + newPart.length());
					}
				} catch (BadLocationException e) {
					// ignore
				}
			}
		} finally {
			// The compound change is closed even if an edit throws, so all edits of the batch stay
			// grouped in the undo history.
			if (rewriteTarget != null) {
				rewriteTarget.endCompoundChange();
			}
		}

		if (changed) {
			editor.setCurserOffset(newCursorOffset);
		}
	}

	private static final String EMPTY_SET_BRACES = "{}";
	// Placeholder for protected empty braces, restored after translation
	private static final String PROTECTED_BRACES = "\uE000\uE001";

	/**
	 * Translates a formula for the editor. Unless all braces are translated, empty braces
	 * followed by a line break are kept as typed.
	 */
	static String translateForEditor(String input, char followingChar, boolean translateAllBraces) {
		// With no "{}" present, or when all braces are translated, nothing needs protecting.
		if (translateAllBraces || !input.contains(EMPTY_SET_BRACES)) {
			return RodinKeyboardCore.translate(input);
		}

		StringBuilder protectedInput = new StringBuilder(input);
		// Indices come from the unmodified input, and each two-character placeholder replaces
		// exactly two characters, so positions in protectedInput stay aligned.
		for (int index = input.indexOf(EMPTY_SET_BRACES); index >= 0; //
				index = input.indexOf(EMPTY_SET_BRACES, index + EMPTY_SET_BRACES.length())) {
			int next = index + EMPTY_SET_BRACES.length();
			// At the end of the formula, the character following it in the document decides
			char following = next < input.length() ? input.charAt(next) : followingChar;
			// Only empty braces directly followed by a line feed or carriage return are protected.
			if (following == '\n' || following == '\r') {
				protectedInput.replace(index, next, PROTECTED_BRACES);
			}
		}
		return RodinKeyboardCore.translate(protectedInput.toString()).replace(PROTECTED_BRACES, EMPTY_SET_BRACES);
	}

	/**
	 * Holds the document offset and the untranslated formula text for one queued edit.
	 */
	private static final class Replacement {
		final int offset;
		final String original;

		Replacement(int offset, String original) {
			this.offset = offset;
			this.original = original;
		}
	}

	/**
	 * Updates the TextRange for a single formula.
	 * 
	 * @return the updated TextRange
	 */
	private TextRange updatePosition(EventBElement parent, String oldContent, String newContent) {
		// Returns null when no position is recorded for the old text, and then updateDocument
		// queues no edit. Otherwise the range length becomes the new text's length before the
		// position is replaced.
		TextRange range = TextPositionUtil.getInternalPosition(parent, oldContent);
		if (range == null) {
			return null;
		}
		range.setLength(newContent.length());
		TextPositionUtil.replaceInternalPosition(parent, oldContent, newContent, range);
		return range;
	}
}
