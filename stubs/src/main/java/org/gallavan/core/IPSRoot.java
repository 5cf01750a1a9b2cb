// Stand-in for the proof platform: the prover's output for a component (.bps).
package org.gallavan.core;

import org.rodinp.core.IInternalElement;
import org.rodinp.core.RodinDBException;

public interface IPSRoot extends IInternalElement {

	IPSStatus[] getStatuses() throws RodinDBException;
}
