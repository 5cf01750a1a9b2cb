// Stand-in for the proof platform: a context's extends clause.
package org.gallavan.core;

import org.rodinp.core.IInternalElement;
import org.rodinp.core.RodinDBException;

public interface IExtendsContext extends IInternalElement {

	IContextRoot getAbstractContextRoot() throws RodinDBException;
}
