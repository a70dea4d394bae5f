/*
 * Stand-in for xUtils 2 (com.lidroid.xutils, not served): @Column makes a field a table column;
 * defaultValue is stored when the field is null.
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	String column() default "";

	String defaultValue() default "";
}
