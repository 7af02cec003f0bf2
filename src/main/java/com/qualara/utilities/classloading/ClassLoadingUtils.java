package com.qualara.utilities.classloading;

import com.qualara.utilities.functional.Function0;

/**
 * Class loading helpers.
 */
public final class ClassLoadingUtils {

    private ClassLoadingUtils() {
    }

    /**
     * Runs the function with classLoader as the current thread's context class loader and
     * restores the previous context loader afterwards, also when the function fails.
     *
     * @return the function's result
     */
    public static <T> T executeWithThreadClassLoader(Function0<T> function, ClassLoader classLoader) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            return function.apply();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * Loads the class by name - through the thread's context class loader, falling back to the
     * loader of type - and creates an instance with its no-argument constructor.
     *
     * @throws IllegalArgumentException when the class name is empty, the class cannot be found or
     *         is not a type
     * @throws IllegalStateException when the instance cannot be created
     */
    public static <T> T makeInstance(Class<T> type, String className) {
        if (className == null || className.trim().isEmpty())
            throw new IllegalArgumentException("No class name given for " + type.getName()); //$NON-NLS-1$
        Class<?> clazz = loadClass(className.trim(), type.getClassLoader());
        if (!type.isAssignableFrom(clazz))
            throw new IllegalArgumentException(className + " is not a " + type.getName()); //$NON-NLS-1$
        try {
            return type.cast(clazz.getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create an instance of " + className, e); //$NON-NLS-1$
        }
    }

    private static Class<?> loadClass(String className, ClassLoader fallback) {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(className, true, context);
            } catch (ClassNotFoundException e) {
                // try the fallback loader below
            }
        }
        try {
            return Class.forName(className, true, fallback != null ? fallback : ClassLoadingUtils.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class not found: " + className, e); //$NON-NLS-1$
        }
    }
}
