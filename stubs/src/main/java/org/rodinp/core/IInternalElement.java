// Stand-in for the proof platform: an element stored inside a file of the component database.
package org.rodinp.core;

public interface IInternalElement extends IRodinElement {

	IRodinFile getRodinFile();

	IInternalElement getRoot();

	String getElementName();
}
