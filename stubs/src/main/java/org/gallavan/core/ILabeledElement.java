// Stand-in for the proof platform: an element with a label.
package org.gallavan.core;

import org.rodinp.core.IInternalElement;
import org.rodinp.core.RodinDBException;

public interface ILabeledElement extends IInternalElement {

	boolean hasLabel() throws RodinDBException;

	String getLabel() throws RodinDBException;
}
