// Stand-in for the proof platform: a declared identifier.
package org.gallavan.core;

public interface IVariable extends IIdentifierElement {
}
