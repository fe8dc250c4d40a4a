/*
 * Public abstract class that adds nothing to FlowBase.
 */
package flow;

public abstract class AbstractFlow extends FlowBase {
}
