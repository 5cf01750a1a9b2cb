// Stand-in for the proof platform: the root of a context (.buc).
package org.gallavan.stubs;

import org.eclipse.core.resources.IFile;
import org.gallavan.core.IAxiom;
import org.gallavan.core.ICarrierSet;
import org.gallavan.core.IConstant;
import org.gallavan.core.IContextRoot;
import org.gallavan.core.IExtendsContext;
import org.rodinp.core.RodinDBException;

/**
 * Each getter parses the .buc text anew, while the platform answers from its element database.
 */
public final class ContextRoot extends Root implements IContextRoot {

	ContextRoot(IFile file) {
		super(file);
	}

	public IConstant[] getConstants() throws RodinDBException {
		return read().constants.toArray(new IConstant[0]);
	}

	public ICarrierSet[] getCarrierSets() throws RodinDBException {
		return read().sets.toArray(new ICarrierSet[0]);
	}

	public IAxiom[] getAxioms() throws RodinDBException {
		return read().labelled.toArray(new IAxiom[0]);
	}

	public IExtendsContext[] getExtendsClauses() throws RodinDBException {
		return read().extendsClauses.toArray(new IExtendsContext[0]);
	}
}
