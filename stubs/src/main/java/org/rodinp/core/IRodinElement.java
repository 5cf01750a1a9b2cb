// Stand-in for the proof platform: an element of the component database.
package org.rodinp.core;

public interface IRodinElement {

	boolean exists();
}
