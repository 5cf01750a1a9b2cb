// Stand-in for the proof platform: an event's refines (or extends) clause.
package org.gallavan.core;

import org.rodinp.core.IInternalElement;
import org.rodinp.core.RodinDBException;

public interface IRefinesEvent extends IInternalElement {

	boolean hasAbstractEventLabel() throws RodinDBException;

	String getAbstractEventLabel() throws RodinDBException;
}
