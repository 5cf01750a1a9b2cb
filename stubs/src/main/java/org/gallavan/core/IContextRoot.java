// Stand-in for the proof platform: the root of a context.
package org.gallavan.core;

import org.rodinp.core.RodinDBException;

public interface IContextRoot extends IEventBRoot {

	IConstant[] getConstants() throws RodinDBException;

	ICarrierSet[] getCarrierSets() throws RodinDBException;

	IAxiom[] getAxioms() throws RodinDBException;

	IExtendsContext[] getExtendsClauses() throws RodinDBException;
}
