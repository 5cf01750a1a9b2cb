// Stand-in for the proof platform: the root of a machine (.bum).
package org.gallavan.stubs;

import org.eclipse.core.resources.IFile;
import org.gallavan.core.IEvent;
import org.gallavan.core.IInvariant;
import org.gallavan.core.IMachineRoot;
import org.gallavan.core.IRefinesMachine;
import org.gallavan.core.ISeesContext;
import org.gallavan.core.IVariable;
import org.rodinp.core.RodinDBException;

/**
 * Each getter parses the .bum text anew, while the platform answers from its element database.
 */
public final class MachineRoot extends Root implements IMachineRoot {

	MachineRoot(IFile file) {
		super(file);
	}

	public IVariable[] getVariables() throws RodinDBException {
		return read().variables.toArray(new IVariable[0]);
	}

	public IInvariant[] getInvariants() throws RodinDBException {
		return read().labelled.toArray(new IInvariant[0]);
	}

	public IEvent[] getEvents() throws RodinDBException {
		return read().events.toArray(new IEvent[0]);
	}

	public ISeesContext[] getSeesClauses() throws RodinDBException {
		return read().sees.toArray(new ISeesContext[0]);
	}

	public IRefinesMachine[] getRefinesClauses() throws RodinDBException {
		return read().refines.toArray(new IRefinesMachine[0]);
	}
}
