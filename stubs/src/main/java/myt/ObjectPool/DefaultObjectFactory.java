/*
 * Stand-in for the outside library myt.ObjectPool, which no registry serves: only the members
 * that this project calls.
 */
package myt.ObjectPool;

import java.lang.reflect.Constructor;

/**
 * Makes instances of one class through the constructor that takes the given parameter types
 * (null: the no-argument constructor), called with the given arguments.
 */
public class DefaultObjectFactory implements ObjectFactory {
	private final Constructor<?> constructor;
	private final Object[] args;

	public DefaultObjectFactory(Class<?> cls, Class<?>[] paramTypes, Object[] args) throws Exception {
		this.constructor = cls.getConstructor(paramTypes == null ? new Class<?>[0] : paramTypes);
		this.args = args == null ? new Object[0] : args;
	}

	public Object newInstance() throws Exception {
		return constructor.newInstance(args);
	}
}
