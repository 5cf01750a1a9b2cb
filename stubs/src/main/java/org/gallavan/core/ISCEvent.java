// Stand-in for the proof platform: a statically checked event.
package org.gallavan.core;

import org.gallavan.core.ast.ITypeEnvironment;

public interface ISCEvent {

	String getLabel();

	/** The given environment extended by the types of the event's parameters. */
	ITypeEnvironment getTypeEnvironment(ITypeEnvironment machineEnvironment);
}
