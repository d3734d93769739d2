package helpers;

public final class ReflectionUtils {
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
}
