// Stand-in for the proof platform: a variable, constant, carrier set, parameter or labelled formula
// read from a component's text.
package org.gallavan.stubs;

import org.eclipse.core.resources.IFile;
import org.gallavan.core.IAction;
import org.gallavan.core.IAxiom;
import org.gallavan.core.ICarrierSet;
import org.gallavan.core.IConstant;
import org.gallavan.core.IGuard;
import org.gallavan.core.IInvariant;
import org.gallavan.core.IParameter;
import org.gallavan.core.IVariable;
import org.gallavan.core.IWitness;

/**
 * Label and identifier are both the one name read here, while on the platform they are separate
 * attributes.
 */
public class Element extends Handle implements IVariable, IConstant, ICarrierSet, IParameter,
		IInvariant, IAxiom, IGuard, IAction, IWitness {

	private final String comment;

	Element(IFile file, String path, String name, String comment) {
		super(file, path, name);
		this.comment = comment;
	}

	public boolean hasComment() {
		return comment != null;
	}

	public String getComment() {
		return comment;
	}

	public boolean hasLabel() {
		return name != null;
	}

	public String getLabel() {
		return name;
	}

	public boolean hasIdentifierString() {
		return name != null;
	}

	public String getIdentifierString() {
		return name;
	}
}
