// Stand-in for the proof platform: the prover's editor. It shows the .bps file it is opened on and,
// once set, the current proof obligation with its status. While it is open, its proof session is
// known to the user support manager.
package org.gallavan.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.gallavan.core.IPSRoot;
import org.gallavan.core.IPSStatus;
import org.gallavan.core.pm.IUserSupport;
import org.gallavan.core.seqprover.IConfidence;
import org.gallavan.stubs.ProofStatusRoot;
import org.gallavan.stubs.UserSupportManager;
import org.rodinp.core.RodinDBException;

/**
 * This editor is itself the proof session and shows each obligation's status as text. Its
 * setCurrentPO ignores the monitor and only changes a label, and it never saves or becomes dirty.
 * On the platform, the prover editor holds a separate user support whose setCurrentPO loads that
 * obligation's proof state, and it saves proof attempts.
 */
public class ProverUI extends EditorPart implements IUserSupport {

	private IPSRoot root;
	private Label current;
	private Text content;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof IFileEditorInput))
			throw new PartInitException("The prover opens proof-status files only");
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		root = new ProofStatusRoot(((IFileEditorInput) input).getFile());
		UserSupportManager.INSTANCE.getUserSupports().add(this);
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		current = new Label(parent, SWT.NONE);
		current.setText("No proof obligation selected");
		current.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		content = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		try {
			StringBuilder text = new StringBuilder();
			for (IPSStatus status : root.getStatuses())
				text.append(status.getElementName()).append(": ").append(describe(status)).append('\n');
			content.setText(text.toString());
		} catch (RodinDBException e) {
			content.setText(String.valueOf(e.getMessage()));
		}
	}

	public IPSRoot getInput() {
		return root;
	}

	public void setCurrentPO(IPSStatus status, IProgressMonitor monitor) throws RodinDBException {
		current.setText("Proof obligation " + status.getElementName() + ": " + describe(status));
		current.getParent().layout();
	}

	private static String describe(IPSStatus status) throws RodinDBException {
		int confidence = status.getConfidence();
		String result = confidence > IConfidence.REVIEWED_MAX ? "discharged"
				: confidence > 0 ? "reviewed" : "not proven";
		if (status.isBroken())
			result += ", proof broken";
		if (status.getHasManualProof())
			result += " (manual)";
		return result;
	}

	@Override
	public void dispose() {
		UserSupportManager.INSTANCE.getUserSupports().remove(this);
		super.dispose();
	}

	@Override
	public void setFocus() {
		content.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
