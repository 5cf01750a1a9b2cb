// Stand-in for the proof platform: the proof status of one proof obligation.
package org.gallavan.core;

import org.rodinp.core.IInternalElement;
import org.rodinp.core.RodinDBException;

public interface IPSStatus extends IInternalElement {

	int getConfidence() throws RodinDBException;

	boolean isBroken() throws RodinDBException;

	boolean getHasManualProof() throws RodinDBException;

	IPOSequent getPOSequent() throws RodinDBException;
}
