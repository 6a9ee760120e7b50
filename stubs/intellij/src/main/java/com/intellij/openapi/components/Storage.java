// Stand-in for the IntelliJ platform class com.intellij.openapi.components.Storage.
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lacks the platform annotation's value and roamingType attributes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Storage {
    String id() default "default";

    String file() default "";
}
