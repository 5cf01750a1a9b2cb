// Stand-in for the proof platform: a machine's refines clause.
package org.gallavan.core;

import org.rodinp.core.IInternalElement;
import org.rodinp.core.RodinDBException;

public interface IRefinesMachine extends IInternalElement {

	boolean hasAbstractMachineName() throws RodinDBException;

	String getAbstractMachineName() throws RodinDBException;

	IMachineRoot getAbstractMachineRoot() throws RodinDBException;
}
