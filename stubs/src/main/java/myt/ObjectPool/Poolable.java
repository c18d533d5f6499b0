/*
 * Stand-in for the outside library myt.ObjectPool, which no registry serves: only the members
 * that this project calls.
 */
package myt.ObjectPool;

/**
 * Marks an object that an object pool may hold.
 */
public interface Poolable {
}
