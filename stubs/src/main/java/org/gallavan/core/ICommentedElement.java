// Stand-in for the proof platform: an element that can carry a comment.
package org.gallavan.core;

import org.rodinp.core.IInternalElement;
import org.rodinp.core.RodinDBException;

public interface ICommentedElement extends IInternalElement {

	boolean hasComment() throws RodinDBException;

	String getComment() throws RodinDBException;
}
