/*
 * Stand-in for the outside library myt.ObjectPool, which no registry serves: only the members
 * that this project calls.
 */
package myt.ObjectPool;

/**
 * Makes the objects of a pool.
 */
public interface ObjectFactory {
	Object newInstance() throws Exception;
}
