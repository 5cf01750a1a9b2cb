package org.gallavan.texteditor.ui.editor.proofstatus;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofStatusIndex.ProofObligation;
import org.gallavan.texteditor.ui.editor.proofstatus.ProofStatusIndex.Summary;
import org.gallavan.ui.EventBUIPlugin;

/**
 * An information control that shows a {@link ProofObligationHoverInput} 
 * within a selectable {@link Tree}. An interactive control makes the tree
 * scrollable.
 * 
 * Within the tree (where the proof obligations are), the first item shows the 
 * name of a label along with a summary of the status of its related proof 
 * obligations. The sub-items present all the individual proof obligations as
 * {@link ProofObligation} instances and will open the corresponding proof 
 * obligation when double-clicked or enter-ed. 
 * The top item is expanded by default.
 * 
 * @see ProofObligationHoverInput
 */
public class ProofObligationInformationControl 
extends AbstractInformationControl 
implements IInformationControlExtension2 {

	private final boolean interactive;
	
	private StyledText header;
	private Tree tree;
	
	/**
	 * Constructs a non-interactive proof obligation information control with 
	 * the specified status text below the proof obligation tree.
	 * 
	 * @param parent the parent shell
	 * @param statusText some text to display in the status area
	 */
	public ProofObligationInformationControl(Shell parent, String statusText) {
		// The non-interactive variant shows the status text and has no scroll bars. create() runs
		// only after interactive is assigned, because createContent reads that flag.
		super(parent, statusText);
		this.interactive = false;
		this.create();
	}
	
	/**
	 * Constructs an interactive proof obligation information control, whose
	 * proof obligation tree can be scrolled.
	 * 
	 * @param parent the parent shell
	 */
	public ProofObligationInformationControl(Shell parent) {
		// The resizable, interactive variant has scroll bars on its tree. create() again comes
		// after the flag is set.
		super(parent, true);
		this.interactive = true;
		this.create();
	}

	@Override
	protected void createContent(Composite parent) {
		
		// Create the parent composite.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(/* numColumns: */ 1, false);
		gridLayout.marginWidth = 2;
		gridLayout.marginHeight = 2;
		composite.setLayout(gridLayout);
		composite.setForeground(parent.getForeground());
		composite.setBackground(parent.getBackground());
		
		// Create the header text. 
		this.header = new StyledText(composite, SWT.READ_ONLY | SWT.WRAP);
		this.header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		this.header.setForeground(parent.getForeground());
		this.header.setBackground(parent.getBackground());
		this.header.setFont(JFaceResources.getDialogFont());
		this.header.setEditable(false);
		
		// Create the proof status tree.
		this.tree = new Tree(composite, SWT.SINGLE | (this.interactive ? SWT.H_SCROLL | SWT.V_SCROLL : 0));
		this.tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		this.tree.setForeground(parent.getForeground());
		this.tree.setBackground(parent.getBackground());
		this.tree.setFont(JFaceResources.getDialogFont());
		
		/*
		 * This listener allows opening proof obligations on double click or 
		 * enter.
		 */
		this.tree.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				if (event.item != null &&
						event.item.getData() instanceof ProofObligation) {
					ProofObligation obligation = (ProofObligation) event.item.getData();
					// The hover is disposed before the prover is opened, so it does not remain
					// over the switched perspective.
					ProofObligationInformationControl.this.dispose();
					ProofObligationOpener.open(obligation.handle);
				}
			}
		});
	}

	@Override
	public void setInput(Object input) {

		// Remove any current data from the control.
		this.input = input instanceof ProofObligationHoverInput
				? (ProofObligationHoverInput) input : null; 
		// The tree and header are cleared before the null check, so input of another type leaves
		// an empty control rather than stale content.
		this.tree.removeAll();
		this.header.setText("");

		// If no input is specified, simply return.
		if (this.input == null) return;
		
		// Show the header text and establish some styling.
		this.header.setText(this.input.text);
		// Only the first line of the header is bold. For "inv1\nmore" the range is 0..4; with no
		// newline the whole text is bold.
		int index = this.input.text.indexOf('\n');
		StyleRange styleRange = new StyleRange();
		styleRange.start = 0;
		styleRange.length = index < 0 ? this.input.text.length() : index;
		styleRange.fontStyle = SWT.BOLD;
		this.header.setStyleRange(styleRange);
		// An empty header is hidden and also excluded from the grid layout, so it leaves no blank
		// row above the tree.
		this.header.setVisible(this.input.text.length() > 0);
		((GridData) this.header.getLayoutData()).exclude = 
				this.input.text.length() == 0;

		// Show the component name and proof status summary.
		TreeItem firstItem = new TreeItem(this.tree, 0);
		// This produces a line such as "m0 – 2 of 3 proof obligations discharged, 1 reviewed".
		firstItem.setText(this.input.component
				+ " – " 
				+ ProofStatusIndex.describe(this.input.obligations));
		// summarize returns null for an empty list, and imageFor then gives no image, so the item
		// is shown without an icon.
		firstItem.setImage(imageFor(ProofStatusIndex.summarize(this.input.obligations)));

		// Show the components' proof obligations.
		for (ProofObligation obligation : this.input.obligations) {
			// Only child items carry an obligation as data. Activating the top item is ignored by
			// the DefaultSelection listener.
			TreeItem item = new TreeItem(firstItem, 0);
			item.setText(obligation.name + " – " + obligation.describeStatus());
			item.setImage(imageFor(obligation));
			item.setData(obligation);
		}
		
		// Expand the tree instance to immediately show its content.
		firstItem.setExpanded(true);
	}

	private static Image imageFor(ProofObligation po) {
		
		String key;
		
		// Each status has its own image key, and the broken flag switches to that status's
		// "Broken" variant.
		switch (po.status) {
		case DISCHARGED:
			key = po.broken ? "Discharged Broken" : "Discharged";
			break;
		case REVIEWED:
			key = po.broken ? "Reviewed Broken" : "REVIEWED";
			break;
		default:
			key = po.broken ? "Pending Broken" : "Pending";
		}
		
		return image(key);
	}
	
	private static Image imageFor(Summary summary) {

		String key;
		
		if (summary == null) 
			return null;
		
		switch (summary) {
		case DISCHARGED:
			key = "Discharged";
			break;
		case REVIEWED:
			key = "REVIEWED";
			break;
		// PARTIAL and PENDING share the "Pending" image.
		default:
			key = "Pending";
		}

		return image(key);
	}
	
	private static Image image(String key) {

		try {
			// Any runtime failure while reaching the plugin's image registry yields null, so items
			// are still shown, just without an image.
			return EventBUIPlugin.getDefault().getImageRegistry().get(key);
		} catch (RuntimeException e) {}
		
		return null;
	}	

	private ProofObligationHoverInput input;

	@Override
	public boolean hasContents() {

		// This is true as soon as a ProofObligationHoverInput is set, even one with no
		// obligations.
		if (this.input != null) return true;
		return false;
	}
	
	@Override
	public Point computeSizeHint() {

		// The maximum size allowed.
		Point constraints = getSizeConstraints();

		// Compute the desired size using the shell's preferred dimensions.
		Point result = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, /* changed: */ true);

		// Constrain the size if any constraints were specified.
		if (constraints != null) {
			result.x = Math.min(result.x, constraints.x);
			result.y = Math.min(result.y, constraints.y);
		}
		
		return result;
	}
	
	@Override
	public void setFocus() {

		super.setFocus();
		// Focus goes to the tree so that arrow keys and Enter reach it, and Enter opens the
		// selected obligation.
		this.tree.setFocus();
	}
	
	/**
	 * When the hover is taken over, it is replaced by the interactive, scrollable variant, which
	 * has no status text.
	 */
	public IInformationControlCreator getInformationPresenterControlCreator() {
		return new IInformationControlCreator() {
			@Override
			public IInformationControl createInformationControl(Shell parent) {
				return new ProofObligationInformationControl(parent);
			}
		};
	}
	
	/**
	 * An {@link IInformationControlCreator} that creates proof obligation 
	 * information control.
	 * 
	 * @see ProofObligationInformationControl
	 */
	public static class Creator implements IInformationControlCreator {
		
		private final String statusText;
		
		public Creator(String statusText) {
			this.statusText = statusText;
		}
		
		public IInformationControl createInformationControl(Shell parent) {
			return new ProofObligationInformationControl(parent, this.statusText);
		}
	}
}
