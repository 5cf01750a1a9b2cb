// Stand-in for the proof platform: the static checker's output for a context (.bcc).
package org.gallavan.core;

import org.gallavan.core.ast.ITypeEnvironment;
import org.rodinp.core.IInternalElement;
import org.rodinp.core.RodinDBException;

public interface ISCContextRoot extends IInternalElement {

	ITypeEnvironment getTypeEnvironment() throws RodinDBException;
}
