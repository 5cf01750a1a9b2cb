package org.gallavan.texteditor.ui.editor.proofstatus;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.part.FileEditorInput;
import org.gallavan.core.EventBPlugin;
import org.gallavan.core.IPSStatus;
import org.gallavan.core.pm.IUserSupport;
import org.gallavan.core.pm.IUserSupportManager;
import org.gallavan.texteditor.ui.TextEditorPlugin;
import org.rodinp.core.RodinDBException;

/**
 * A {@link ProofObligationOpener} can open a particular proof obligation
 * in the prover.
 */
public final class ProofObligationOpener {

	public static void open(IPSStatus status) {
		
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
		// Without an active workbench window nothing is opened.
		if (window == null) return;

		try {
			// Failing to switch perspective is not fatal; the editor still opens in the current
			// perspective.
			workbench.showPerspective(PROVING_PERSPECTIVE, window);
		} catch (WorkbenchException e) {
			// Ignore (the perspective will simply not be switched)
		}
		
		// The active page is read after the perspective switch, so the editor opens on that page.
		final IWorkbenchPage page = window.getActivePage();
		// The editor input is the proof status file that holds this status.
		final IFile psFile = status.getRodinFile().getResource();
		
		// Run displaying an hour glass 
		BusyIndicator.showWhile(window.getShell().getDisplay(), new Runnable() {

			@Override
			public void run() {
				
				try {

					// Open the PP editor and set the proof state.
					page.openEditor(new FileEditorInput(psFile), PROVER_EDITOR_ID, true);
					
					/*
					 * Find the user support corresponding to the file containing 
					 * the proof obligation and set it as the current proof 
					 * obligation.
					 */
					IUserSupportManager usManager = EventBPlugin.getUserSupportManager();
					// Only a user support whose input is this proof status root gets the
					// obligation. If none matches, the editor stays open with no obligation
					// selected and no error is shown.
					for (IUserSupport us : usManager.getUserSupports()) {
						if (status.getRoot().equals(us.getInput())) {
							us.setCurrentPO(status, 
									new NullProgressMonitor());
							break;
						}
					}
					
				} catch (RodinDBException e) {
					showError(window, e);
				} catch (PartInitException e) {
					showError(window, e);
				}
			}
		});
	}
	
	private static final String PROVER_EDITOR_ID = 
			"org.gallavan.ui.editors.ProverUI";  //$NON-NLS-1$
			
	private static final String PROVING_PERSPECTIVE = 
			"org.gallavan.ui.perspective.proving";//$NON-NLS-1$
	
	/**
	 * Failures are both logged and reported to the user in a dialog.
	 */
	private static void showError(IWorkbenchWindow window, Exception e) {
		
		TextEditorPlugin.getPlugin().getLog().warn(
				"Could not open the proof obligation", e);
		
		MessageDialog.openError(
				window.getShell(), 
				"Open Proof Obligation", 
				"Could not open the proof obligation: " + e.getMessage());
	}
	
	private ProofObligationOpener() {}
}
