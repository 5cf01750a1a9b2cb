// Stand-in for the proof platform: a failure to read the component database.
package org.rodinp.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RodinDBException extends CoreException {

	private static final long serialVersionUID = 1L;

	public RodinDBException(Throwable cause) {
		super(new Status(IStatus.ERROR, "org.rodinp.core", String.valueOf(cause.getMessage()), cause));
	}
}
