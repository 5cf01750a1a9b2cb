// Stand-in for the proof platform: a labelled formula.
package org.gallavan.core;

public interface IWitness extends ILabeledElement, ICommentedElement {
}
