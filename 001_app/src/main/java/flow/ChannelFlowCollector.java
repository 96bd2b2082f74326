/*
 * Adds no members; subclasses still implement emit and collectIterator.
 */
package flow;

public abstract class ChannelFlowCollector extends AbstractFlowCollector {
}
