/*
 * Stand-in for the outside library myt.ObjectPool, which no registry serves: only the members
 * that this project calls.
 */
package myt.ObjectPool;

/**
 * A pooled object that is told when it is taken back.
 */
public interface Recyclable extends Poolable {
	void recycle();
}
