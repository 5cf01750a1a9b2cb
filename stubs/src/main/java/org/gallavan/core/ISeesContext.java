// Stand-in for the proof platform: a machine's sees clause.
package org.gallavan.core;

import org.rodinp.core.IInternalElement;
import org.rodinp.core.RodinDBException;

public interface ISeesContext extends IInternalElement {

	IContextRoot getSeenContextRoot() throws RodinDBException;
}
