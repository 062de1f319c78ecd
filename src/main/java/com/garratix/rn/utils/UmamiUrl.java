/*
 * Runtime class annotation overriding the page path UmamiClient derives from an activity's class
 * name.
 */
package com.garratix.rn.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UmamiUrl {
    String value() default "";
}
