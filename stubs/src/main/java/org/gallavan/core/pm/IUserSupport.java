// Stand-in for the proof platform: an open proof session on one proof-status file.
package org.gallavan.core.pm;

import org.eclipse.core.runtime.IProgressMonitor;
import org.gallavan.core.IPSRoot;
import org.gallavan.core.IPSStatus;
import org.rodinp.core.RodinDBException;

public interface IUserSupport {

	IPSRoot getInput();

	void setCurrentPO(IPSStatus status, IProgressMonitor monitor) throws RodinDBException;
}
