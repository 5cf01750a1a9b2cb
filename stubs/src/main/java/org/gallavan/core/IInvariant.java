// Stand-in for the proof platform: a labelled formula.
package org.gallavan.core;

public interface IInvariant extends ILabeledElement, ICommentedElement {
}
