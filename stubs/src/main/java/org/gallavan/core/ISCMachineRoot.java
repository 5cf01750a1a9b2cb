// Stand-in for the proof platform: the static checker's output for a machine (.bcm).
package org.gallavan.core;

import org.gallavan.core.ast.ITypeEnvironment;
import org.rodinp.core.IInternalElement;
import org.rodinp.core.RodinDBException;

public interface ISCMachineRoot extends IInternalElement {

	ITypeEnvironment getTypeEnvironment() throws RodinDBException;

	ISCEvent[] getSCEvents() throws RodinDBException;
}
