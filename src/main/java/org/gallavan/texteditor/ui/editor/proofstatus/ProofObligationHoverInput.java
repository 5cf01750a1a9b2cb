/*
 * Carries a hover's header text, component name and proof obligations, all stored as given;
 * toString renders the text followed by one "name: status" line per obligation.
 */
package org.gallavan.texteditor.ui.editor.proofstatus;

import java.util.List;

import org.gallavan.texteditor.ui.editor.proofstatus.ProofStatusIndex.ProofObligation;

/**
 * @see ProofObligationInformationControl
 */
public final class ProofObligationHoverInput {

	public final String text;
	
	public final String component;
	
	public final List<ProofObligation> obligations;
	
	public ProofObligationHoverInput(
			String text, 
			String component, 
			List<ProofObligation> obligations) {

		this.text = text;
		this.component = component;
		this.obligations = obligations;
	}
	
	@Override
	public String toString() {
		
		StringBuilder result = new StringBuilder(this.text);
		
		// Each obligation line starts with a newline, so the result has no trailing newline, and
		// an empty list yields exactly the text.
		for (ProofObligation obligation : this.obligations)
			result
			.append('\n')
			.append(obligation.name)
			.append(": ")
			.append(obligation.describeStatus());

		return result.toString();
	}
}
