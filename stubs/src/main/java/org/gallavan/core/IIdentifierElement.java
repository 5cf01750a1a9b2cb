// Stand-in for the proof platform: an element that declares an identifier.
package org.gallavan.core;

import org.rodinp.core.RodinDBException;

public interface IIdentifierElement extends ICommentedElement {

	boolean hasIdentifierString() throws RodinDBException;

	String getIdentifierString() throws RodinDBException;
}
