package org.gallavan.texteditor.ui.editor.proofstatus;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.AbstractHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.gallavan.texteditor.ui.editor.EventBTextEditor;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofStatusIndex.ProofObligation;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofStatusIndex.Status;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofStatusSupport.LabelAt;

/**
 * This class is responsible for creating and returning {@link IHyperlink}
 * customized for opening {@link ProofObligation}s for a specific
 * {@link EventBTextEditor}.
 * 
 * 
 * @see ProofStatusSupport
 */
public class ProofObligationHyperlinkDetector extends AbstractHyperlinkDetector {

	private final EventBTextEditor editor;

	public ProofObligationHyperlinkDetector(EventBTextEditor editor) {
		this.editor = editor;
	}

	@Override
	public IHyperlink[] detectHyperlinks(
			ITextViewer textViewer,
			IRegion region,
			boolean canShowMultipleHyperlinks) {
	
		ProofStatusSupport support = this.editor.getProofStatusSupport();
		IDocument document = textViewer.getDocument();
		
		// Check that this detector is relevant for the current context.
		if (support == null || document == null || region == null) 
			return null;
		
		// Get the proof obligations affecting the label under the cursor.
	    LabelAt label = ProofStatusSupport.findLabel(document.get(), region.getOffset());
	    List<ProofObligation> obligations = support.getObligations(label);

	    // Verify that it is related to at least one proof obligation.
		if (obligations.isEmpty()) return null;

		/*
		 * Build a hyperlink for each proof obligation. Undischarged proof 
		 * obligations are returned first so that hyperlinking directly 
		 * prioritizes the first undischarged obligation. 
		 */
		IRegion linkRegion = new Region(label.offset, label.length);
		List<IHyperlink> links = new ArrayList<IHyperlink>();
	
		// There are two passes over the same list. Undischarged links come first and discharged
		// ones after, and each pass keeps the name order of the index.
		for (boolean showDischarged : new boolean[] { false, true }) {
			
			for (ProofObligation obligation : obligations) {
				
				// A discharged but broken proof counts as undischarged, so it is listed before the
				// intact discharged ones.
				boolean isDischarged = 
						obligation.status == Status.DISCHARGED && !obligation.broken;
				
				if (isDischarged == showDischarged) 
					links.add(new ProofObligationHyperlink(linkRegion, obligation));
			}
		}
		
		// Every obligation lands in exactly one of the two passes, so links is as long as the
		// non-empty obligations list and get(0) cannot fail. With a single link, the first
		// undischarged obligation wins.
		return canShowMultipleHyperlinks
				? links.toArray(new IHyperlink[links.size()])
				: new IHyperlink[] { links.get(0) };
	}
	
	/**
	 * This class represents an {@link IHyperlink} that opens a specific
	 * {@link ProofObligation} in the Rodin prover
	 */
	private static final class ProofObligationHyperlink implements IHyperlink {
	
		private final IRegion region;
		private final ProofObligation obligation;

		ProofObligationHyperlink(IRegion region, ProofObligation obligation) {
			this.region = region;
			this.obligation = obligation;
		}
		
		@Override
		public IRegion getHyperlinkRegion() {
			return this.region;
		}
		
		@Override
		public String getTypeLabel() {
			return null;
		}
		
		@Override
		public String getHyperlinkText() {
			// An example of the result is "Prove inv1/INV (discharged (auto))".
			return new StringBuilder()
			.append("Prove ")
			.append(this.obligation.name)
			.append(" (")
			.append(this.obligation.describeStatus())
			.append(")")
			.toString();
		}
	
		@Override
		public void open() {
			ProofObligationOpener.open(this.obligation.handle);
		}
	}
}
