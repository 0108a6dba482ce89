/*
 * STAND-IN: replaces the ahibernate ORM library (com.tgb.lk.ahibernate), which is not served.
 */
package com.tgb.lk.ahibernate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the integer primary key column; SQLite assigns it on insert. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
}
