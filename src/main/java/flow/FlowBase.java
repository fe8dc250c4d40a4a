package flow;

/**
 * Root of the flow class chain; it declares no members.
 */
public abstract class FlowBase {
}
