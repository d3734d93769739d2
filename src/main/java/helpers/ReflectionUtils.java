package helpers;

public final class ReflectionUtils {
    /** The public methods of the class (its own and inherited) that carry the annotation. */
    public static java.util.List<java.lang.reflect.Method> getAnnotatedMethods(Class<?> clazz,
            Class<? extends java.lang.annotation.Annotation> annotation) {
        java.util.List<java.lang.reflect.Method> result = new java.util.ArrayList<>();
        for (java.lang.reflect.Method method : clazz.getMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                result.add(method);
            }
        }
        return result;
    }

    /**
     * The field of that name declared on the class or one of its superclasses, made accessible;
     * null when there is none.
     */
    public static java.lang.reflect.Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException | RuntimeException ignored) {
                // next superclass
            }
        }
        return null;
    }

    /**
     * Sets the field on the object; does nothing when the field is null or cannot be set.
     */
    public static void setField(Object target, java.lang.reflect.Field field, Object value) {
        if (field == null) {
            return;
        }
        try {
            field.set(target, value);
        } catch (IllegalAccessException | RuntimeException ignored) {
            // left unchanged
        }
    }

    /**
     * The public method of a class named by its name, or null when the class or method is missing.
     */
    public static java.lang.reflect.Method findMethod(String className, String name, Class<?>... parameterTypes) {
        try {
            return Class.forName(className).getMethod(name, parameterTypes);
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError ex) {
            return null;
        }
    }

    /**
     * Calls a static method; a failure inside it comes out unchecked.
     */
    public static Object invokeStatic(java.lang.reflect.Method method, Object... args) {
        try {
            return method.invoke(null, args);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (java.lang.reflect.InvocationTargetException ex) {
            throw errors.ExceptionWrapper.wrap(ex.getCause());
        }
    }

    /**
     * As findField: the field declared on the class or a superclass, or null.
     */
    public static java.lang.reflect.Field getField(Class<?> clazz, String name) {
        return findField(clazz, name);
    }

    /**
     * The value of a static field, or null when the field is null or cannot be read.
     */
    public static Object getStaticValue(java.lang.reflect.Field field) {
        if (field == null) {
            return null;
        }
        try {
            return field.get(null);
        } catch (IllegalAccessException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * The class of that name, or null when it is not part of this build.
     */
    public static Class<?> findClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    public static Class<?> getClassOrNull(String className) {
        return findClass(className);
    }

    /** The public constructor with those parameter types, or null when the class has none. */
    public static java.lang.reflect.Constructor<?> getConstructor(Class<?> clazz, Class<?>... parameterTypes) {
        try {
            return clazz.getConstructor(parameterTypes);
        } catch (NoSuchMethodException | LinkageError ex) {
            return null;
        }
    }

    /** A new instance through the constructor; a failure inside it comes out unchecked. */
    public static Object invokeConstructor(java.lang.reflect.Constructor<?> constructor, Object... args) {
        try {
            return constructor.newInstance(args);
        } catch (java.lang.reflect.InvocationTargetException ex) {
            throw errors.ExceptionWrapper.wrap(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The class's first public constructor, or null when it has none. IllegalAccessException
     * stands for a class whose constructors cannot be reached.
     */
    public static java.lang.reflect.Constructor<?> findConstructor(Class<?> clazz) throws IllegalAccessException {
        final java.lang.reflect.Constructor<?>[] constructors = clazz.getConstructors();
        return constructors.length == 0 ? null : constructors[0];
    }

    /** The class's public constructor with these parameter types, or null when it has none. */
    public static java.lang.reflect.Constructor<?> findConstructor(Class<?> clazz, Class<?>... parameterTypes) {
        try {
            return clazz.getConstructor(parameterTypes);
        } catch (NoSuchMethodException | LinkageError e) {
            return null;
        }
    }

    /**
     * A new instance of the named class through its public no-argument constructor, or null when
     * the class is not part of this build or cannot be made.
     */
    public static Object createInstance(String className) {
        Class<?> clazz = findClass(className);
        if (clazz == null)
            return null;

        try {
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** A new instance of the named class through its public no-argument constructor. */
    public static Object instantiate(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("Cannot instantiate " + className, e);
        }
    }

    /** The method of the class named className, or null when the class or the method is absent. */
    public static java.lang.reflect.Method getMethod(String className, String name, Class<?>[] parameterTypes) {
        try {
            return getMethod(Class.forName(className), name, parameterTypes);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The public method of the class, or null when it has none of that name and parameters (such
     * as a platform method removed in a later Android version).
     */
    public static java.lang.reflect.Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException | LinkageError ex) {
            return null;
        }
    }

    /**
     * Calls the method on target; a null method gives null, and a failure inside it comes out
     * unchecked.
     */
    public static Object invoke(Object target, java.lang.reflect.Method method, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        } catch (java.lang.reflect.InvocationTargetException ex) {
            throw errors.ExceptionWrapper.wrap(ex.getCause());
        }
    }

    /** As invoke, for a method whose result is not needed. */
    public static void invokeVoid(Object target, java.lang.reflect.Method method, Object... args) {
        invoke(target, method, args);
    }

    /**
     * The method of the class, also a hidden or non-public one (made accessible), or null when it
     * has none of that name and parameters.
     */
    public static java.lang.reflect.Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            final java.lang.reflect.Method method = clazz.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException | LinkageError | SecurityException ex) {
            return getMethod(clazz, name, parameterTypes);
        }
    }

    /** Calls a static method; a null method gives null. */
    public static Object invokeMethod(java.lang.reflect.Method method, Object[] args) {
        return invoke(null, method, args);
    }

    public static Object invokeMethod(Object target, java.lang.reflect.Method method, Object... args) {
        return invoke(target, method, args);
    }

    /**
     * Calls the public method of that name whose parameter count matches args, on target (or, for
     * a Class target, its static method); null when there is none.
     */
    public static Object invokeMethod(Object target, String name, Object... args) {
        final Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        final int count = args == null ? 0 : args.length;
        for (final java.lang.reflect.Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                return invoke(target instanceof Class ? null : target, method, args);
            }
        }
        return null;
    }

    /**
     * The value of the field of that name on the object (declared on its class or a superclass),
     * or null when there is none or it cannot be read.
     */
    public static Object getFieldValue(Object target, String name) {
        if (target == null) {
            return null;
        }
        java.lang.reflect.Field field = findField(target.getClass(), name);
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (IllegalAccessException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * The fields of the class whose names start with the prefix, whose type is the given one and
     * whose modifiers include all the given modifier bits (e.g. public static final = 25).
     */
    public static java.util.List<java.lang.reflect.Field> getFieldsByPrefix(Class<?> clazz, String prefix, Class<?> type, int modifiers) {
        java.util.List<java.lang.reflect.Field> ret = new java.util.ArrayList<>();
        for (java.lang.reflect.Field field : clazz.getFields()) {
            if (field.getName().startsWith(prefix) && field.getType() == type
                    && (field.getModifiers() & modifiers) == modifiers) {
                ret.add(field);
            }
        }
        return ret;
    }

    /**
     * The values of the given static fields, leaving out those that cannot be read.
     */
    @SuppressWarnings("unchecked")
    public static <T> java.util.List<T> getFieldValues(java.util.List<java.lang.reflect.Field> fields) {
        java.util.List<T> ret = new java.util.ArrayList<>();
        for (java.lang.reflect.Field field : fields) {
            Object value = getStaticValue(field);
            if (value != null) {
                ret.add((T) value);
            }
        }
        return ret;
    }
}
