// Stand-in for the proof platform: a labelled formula.
package org.gallavan.core;

public interface IAction extends ILabeledElement, ICommentedElement {
}
