/*
 * Stand-in for xUtils 2 (com.lidroid.xutils, not served): @Finder marks a relation to the rows of
 * another table (targetColumn there = valueColumn here). It is not a column; this stand-in does not
 * load it, the callers fill it.
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Finder {
	String valueColumn();

	String targetColumn();
}
