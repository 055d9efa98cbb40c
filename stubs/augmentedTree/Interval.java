/*
 * Stand-in for the outside interval-tree library augmentedTree, which no package registry serves.
 * It holds only the members this project calls.
 */
package augmentedTree;

/**
 * A region with a start and a stop position.
 */
public interface Interval {

	int getStart();

	int getStop();
}
