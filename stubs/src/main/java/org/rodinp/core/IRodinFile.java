// Stand-in for the proof platform: a file of the component database.
package org.rodinp.core;

import org.eclipse.core.resources.IFile;

public interface IRodinFile extends IRodinElement {

	IInternalElement getRoot();

	IFile getResource();
}
