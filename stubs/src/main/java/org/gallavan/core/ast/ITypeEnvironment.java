// Stand-in for the proof platform: the types of a component's identifiers.
package org.gallavan.core.ast;

public interface ITypeEnvironment {

	/** The type of the identifier, or null when it has none here. */
	Type getType(String name);
}
