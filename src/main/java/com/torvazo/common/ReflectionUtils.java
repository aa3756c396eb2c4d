package com.torvazo.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helpers for reading and writing fields, invoking methods and creating
 * instances through reflection, including non-public members.
 */
public class ReflectionUtils {
	/**
	 * Get the value of the named field on the specified target object.
	 * In accordance with {@link Field#get(Object)} semantics,
	 * the returned value is automatically wrapped if the underlying field has a primitive type.
	 *
	 * @param clazz  the class from which to obtain the field value
	 * @param target  the target object to read from (may be <code>null</code> for a static field)
	 * @param fieldName the name of the field to fetch
	 * @return the field value
	 * @throws IllegalAccessException if the field cannot be read
	 * @throws NoSuchFieldException   if the field cannot be found
	 */
	public static Object getFieldValue(Class<?> clazz, Object target, String fieldName)
			throws IllegalAccessException, NoSuchFieldException {

		Field field = findField(clazz, fieldName);

		if (field != null) {
			return field.get(target);
		}

		return null;
	}

	/**
	 * Get the value of the named field on the specified target object, looked up
	 * on the target's class.
	 * In accordance with {@link Field#get(Object)} semantics,
	 * the returned value is automatically wrapped if the underlying field has a primitive type.
	 *
	 * @param target  the target object to read from
	 * @param fieldName the name of the field to fetch
	 * @return the field value
	 * @throws IllegalAccessException if the field cannot be read
	 * @throws NoSuchFieldException   if the field cannot be found
	 */
	public static Object getFieldValue(Object target, String fieldName)
			throws IllegalAccessException, NoSuchFieldException {

		return getFieldValue(target.getClass(), target, fieldName);

	}

	/**
	 * Set the named field on the specified target object to the specified <code>value</code>.
	 * The value is automatically unwrapped if the underlying field has a primitive type.
	 *
	 * @param clazz  the class on which to look up the field
	 * @param target  the target object to write to (may be <code>null</code> for a static field)
	 * @param fieldName the name of the field to set
	 * @param value the new value
	 * @return true if the field was set
	 * @throws IllegalAccessException if the field cannot be set
	 * @throws NoSuchFieldException   if the field cannot be found
	 */
	public static boolean setFieldValue(Class<?> clazz, Object target, String fieldName, Object value)
			throws IllegalAccessException, NoSuchFieldException {

		Field field = findField(clazz, fieldName);

		if (field != null) {
			field.set(target, value);
			return true;
		}

		return false;
	}

	/**
	 * Set the named field on the specified target object to the specified <code>value</code>,
	 * looked up on the target's class.
	 * The value is automatically unwrapped if the underlying field has a primitive type.
	 *
	 * @param target  the target object to write to
	 * @param fieldName the name of the field to set
	 * @param value the new value
	 * @return true if the field was set
	 * @throws IllegalAccessException if the field cannot be set
	 * @throws NoSuchFieldException   if the field cannot be found
	 */
	public static boolean setFieldValue(Object target, String fieldName, Object value)
			throws IllegalAccessException, NoSuchFieldException {

		return setFieldValue(target.getClass(), target, fieldName, value);

	}

	/**
	 * Invoke the specified {@link Method} against the supplied target object with the
	 * supplied arguments. The target object can be <code>null</code> for <code>static</code>
	 * methods.
	 *
	 * @param clazz      the class on which to look up the method
	 * @param target     the target object to invoke the method on
	 * @param methodName the name of the method to invoke
	 * @param argTypes   the argument types of the method to invoke
	 * @param args       the arguments to apply to the method
	 * @return the invoked method's return value, wrapped to a Float, Integer etc if necessary
	 */
	public static Object invokeMethod(Class<?> clazz, Object target, String methodName, Class<?>[] argTypes, Object[] args)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		final Method method = findMethod(clazz, methodName, argTypes);
		if (method != null) {
			return method.invoke(target, args);
		}

		return null;
	}

	/**
	 * Invoke the specified {@link Method} against the supplied target object with the
	 * supplied arguments, looked up on the target's class.
	 *
	 * @param target     the target object to invoke the method on
	 * @param methodName the name of the method to invoke
	 * @param argTypes   the argument types of the method to invoke
	 * @param args       the arguments to apply to the method
	 * @return the invoked method's return value, wrapped to a Float, Integer etc if necessary
	 */
	public static Object invokeMethod(Object target, String methodName, Class<?>[] argTypes, Object[] args)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		return invokeMethod(target.getClass(), target, methodName, argTypes, args);

	}

	/**
	 * Invoke the specified {@link Method} against the supplied target object with the
	 * supplied arguments. The target object can be <code>null</code> for <code>static</code>
	 * methods. The argument types are taken from the arguments.
	 *
	 * @param clazz      the class on which to look up the method
	 * @param target     the target object to invoke the method on
	 * @param methodName the name of the method to invoke
	 * @param args       the arguments to apply to the method
	 * @return the invoked method's return value, wrapped to a Float, Integer etc if necessary
	 */
	public static Object invokeMethodVarargs(Class<?> clazz, Object target, String methodName, Object... args)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		return invokeMethod(clazz, target, methodName, toClasses(args), args);

	}

	/**
	 * Invoke the specified {@link Method} against the supplied target object with the
	 * supplied arguments, looked up on the target's class. The argument types are taken
	 * from the arguments.
	 *
	 * @param target     the target object to invoke the method on
	 * @param methodName the name of the method to invoke
	 * @param args       the arguments to apply to the method
	 * @return the invoked method's return value, wrapped to a Float, Integer etc if necessary
	 */
	public static Object invokeMethodVarargs(Object target, String methodName, Object... args)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		return invokeMethodVarargs(target.getClass(), target, methodName, args);

	}

	/**
	 * Invoke the specified <code>static</code> {@link Method} with the
	 * supplied arguments.
	 *
	 * @param clazz      the class on which to look up the method
	 * @param methodName the name of the method to invoke
	 * @param argTypes   the argument types of the method to invoke
	 * @param args       the arguments to apply to the method
	 * @return the invoked method's return value, wrapped to a Float, Integer etc if necessary
	 */
	public static Object invokeStaticMethod(Class<?> clazz, String methodName, Class<?>[] argTypes, Object[] args)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		final Method method = findMethod(clazz, methodName, argTypes);

		if (method != null) {
			return method.invoke(null, args);
		} else {
			return null;
		}
	}

	/**
	 * Invoke the specified <code>static</code> {@link Method} with the
	 * supplied arguments. The argument types are taken from the arguments.
	 *
	 * @param clazz      the class on which to look up the method
	 * @param methodName the name of the method to invoke
	 * @param args       the arguments to apply to the method
	 * @return the invoked method's return value, wrapped to a Float, Integer etc if necessary
	 */
	public static Object invokeStaticMethodVarargs(Class<?> clazz, String methodName, Object... args)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

		return invokeStaticMethod(clazz, methodName, toClasses(args), args);
	}


	/**
	 * Creates an instance using a constructor that matches the specified parameters.
	 *
	 * @param clazz      the class to instantiate
	 * @param argTypes   the argument types to apply to the constructor
	 * @param args       the argument values to pass to the constructor
	 * @return the constructed instance
	 */
	public static Object newInstance(Class<?> clazz, Class<?>[] argTypes, Object[] args)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

		final Constructor<?> constructor = findConstructor(clazz, argTypes);

		if (constructor != null) {
			return constructor.newInstance(args);
		}

		return null;
	}

	/**
	 * Creates an instance using a constructor that matches the specified parameters.
	 * The argument types are taken from the arguments.
	 *
	 * @param clazz      the class to instantiate
	 * @param args       the argument values to pass to the constructor
	 * @return the constructed instance
	 */
	public static Object newInstanceVarargs(Class<?> clazz, Object... args)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {

		return newInstance(clazz, toClasses(args), args);
	}

	/**
	 * Return an accessible {@link Field field object} with the given name on the provided
	 * {@link Class type}, declared or public.
	 *
	 * @param clazz - The class on which to search for the field
	 * @param name  - The name of the field
	 * @return the associated field object on the provided type
	 * @throws NoSuchFieldException if no such field was found
	 */
	public static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
		Field f;

		try {
			// The declared lookup finds private members of this class only. The public lookup also
			// searches superclasses but finds public members only, so a private field in a
			// superclass is never found.
			f = clazz.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			// If both lookups fail, this second NoSuchFieldException propagates, so f is never
			// null afterwards.
			f = clazz.getField(name);
		}

		if (f != null) {
			// Makes non-public fields readable and writable; it affects only this Field object.
			f.setAccessible(true);
		}

		return f;
	}

	/**
	 * Return an accessible {@link Method method object} with the given name and params on the provided
	 * {@link Class type}, declared or public.
	 *
	 * @param clazz  - The class on which to search for the method
	 * @param name   - The name of the method
	 * @param params - The arguments the method accepts
	 * @return the associated method object on the provided type
	 * @throws NoSuchMethodException if no such method was found
	 */
	public static Method findMethod(Class<?> clazz, String name, Class<?>[] params)
			throws NoSuchMethodException {

		Method m;

		try {
			// Same order as findField: declared members first, then public members including
			// inherited ones.
			m = clazz.getDeclaredMethod(name, params);
		} catch (NoSuchMethodException e) {
			m = clazz.getMethod(name, params);
		}

		if (m != null) {
			m.setAccessible(true);
		}

		return m;
	}

	/**
	 * Return an accessible {@link Constructor constructor object} on the provided
	 * {@link Class type} with a parameter signature matching paramTypes, declared or public.
	 *
	 * @param clazz  - The class on which to search for the constructor
	 * @param paramTypes - The arguments the constructor accepts
	 * @return the associated constructor object on the provided type
	 * @throws NoSuchMethodException if no such constructor was found
	 */
	public static Constructor<?> findConstructor(Class<?> clazz, Class<?>[] paramTypes)
			throws NoSuchMethodException {

		Constructor<?> ctor;
		try {
			ctor = clazz.getDeclaredConstructor(paramTypes);
		} catch (NoSuchMethodException e) {
			ctor = clazz.getConstructor(paramTypes);
		}

		if (ctor != null) {
			ctor.setAccessible(true);
		}

		return ctor;
	}

	/**
	 * Return an array of {@link Class types} of the parameters passed into this method.
	 * Wrapper types are mapped to their primitive types.
	 *
	 * @param args - The objects for which to obtain classes
	 * @return an array of class type objects
	 */
	public static Class<?>[] toClasses(Object... args) {
		Class<?>[] classes;

		if (args != null && args.length != 0) {
			classes = new Class<?>[args.length];

			for (int i = 0; i < args.length; i++) {
				// A null element throws NullPointerException here, so the varargs helpers cannot
				// pass null arguments.
				Class<?> clazz = args[i].getClass();
				try {
					// Wrapper classes expose a static TYPE field that holds their primitive class,
					// for example Integer.TYPE is int.class. Classes without such a field throw,
					// and their own class is kept.
					final Object primitiveClassRef = clazz.getField("TYPE").get(null);
					// After mapping, an Integer argument matches only an int parameter, never an
					// Integer or Object parameter.
					clazz = primitiveClassRef instanceof Class<?>
							? (Class<?>) primitiveClassRef : clazz;
				} catch (Exception ignore) {
				}
				classes[i] = clazz;
			}
		} else {
			// A null or empty argument list yields an empty type array, which matches a
			// no-argument member.
			classes = new Class<?>[0];
		}

		return classes;
	}
}
