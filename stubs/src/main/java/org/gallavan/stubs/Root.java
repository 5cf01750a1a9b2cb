// Stand-in for the proof platform: the root of a machine or context, whose checked (.bcm/.bcc)
// and proof-status (.bps) files lie beside it.
package org.gallavan.stubs;

import org.eclipse.core.resources.IFile;
import org.gallavan.core.IEventBRoot;
import org.gallavan.core.IPSRoot;
import org.gallavan.core.ISCContextRoot;
import org.gallavan.core.ISCMachineRoot;
import org.rodinp.core.RodinDBException;

abstract class Root extends Handle implements IEventBRoot {

	Root(IFile file) {
		super(file, "", baseName(file));
	}

	public String getComponentName() {
		return name;
	}

	public ISCMachineRoot getSCMachineRoot() {
		return new CheckedRoot(sibling(name, "bcm"));
	}

	public ISCContextRoot getSCContextRoot() {
		return new CheckedRoot(sibling(name, "bcc"));
	}

	public IPSRoot getPSRoot() {
		return new ProofStatusRoot(sibling(name, "bps"));
	}

	/** The component's elements, read from its text anew. */
	ComponentText read() throws RodinDBException {
		return new ComponentText(file, text());
	}

	public boolean hasComment() throws RodinDBException {
		return read().comment != null;
	}

	public String getComment() throws RodinDBException {
		return read().comment;
	}
}
