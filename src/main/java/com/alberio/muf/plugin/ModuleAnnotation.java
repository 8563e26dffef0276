/*
 * Tags a type with a module value, kept at runtime so PluginHelper can read it through
 * getAnnotation.
 */
package com.alberio.muf.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ModuleAnnotation {
    String value() default "";
}
