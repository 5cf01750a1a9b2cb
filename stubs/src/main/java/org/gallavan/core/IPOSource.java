// Stand-in for the proof platform: an element a proof obligation stems from.
package org.gallavan.core;

import org.rodinp.core.IRodinElement;
import org.rodinp.core.RodinDBException;

public interface IPOSource {

	IRodinElement getSource() throws RodinDBException;
}
