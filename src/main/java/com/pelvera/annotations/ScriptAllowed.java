package com.pelvera.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class, method, field or constructor that app scripts may reach. Read at run time
 * (ScriptClassShutter, the views' script lookup, ReflectionUtils.getAnnotatedMethods).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface ScriptAllowed {
}
