/*
 * Marker for methods, kept in the compiled class files but not visible to reflection at run time.
 */
package com.alberio.apm.agent.impl.instrumentation.cub;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ClickEvent {
}
