/*
 * Stand-in for xUtils 2 (com.lidroid.xutils, not served): WhereBuilder.b().and(column, op, value)
 * builds a WHERE clause whose values are bound as parameters.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhereBuilder {

	private static final List<String> OPS = Arrays.asList("=", "!=", "<>", "<", ">", "<=", ">=");

	private final StringBuilder clause = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	private WhereBuilder() {
	}

	public static WhereBuilder b() {
		return new WhereBuilder();
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder().and(columnName, op, value);
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		// Only comparison operators are accepted; xUtils 2 also takes LIKE, IN and BETWEEN, which
		// throw IllegalArgumentException here.
		if (!OPS.contains(op)) {
			throw new IllegalArgumentException("operator " + op);
		}
		if (clause.length() > 0) {
			clause.append(" AND ");
		}
		if (value == null) {
			clause.append('"').append(columnName).append('"').append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
		} else {
			clause.append('"').append(columnName).append("\" ").append(op).append(" ?");
			args.add(value instanceof Boolean ? (((Boolean) value) ? "1" : "0") : String.valueOf(value));
		}
		return this;
	}

	/** The clause, or null when empty. */
	public String getClause() {
		return clause.length() == 0 ? null : clause.toString();
	}

	public String[] getArgs() {
		return args.isEmpty() ? null : args.toArray(new String[args.size()]);
	}
}
