/*
 * Evaluates a Spring Expression Language string and returns its value as text, so 10*1024*1024
 * gives 10485760.
 */
package com.welmerex.psd.seer.common.utils;

import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * 算术表达式求值，例如 10*1024*1024
 */
public class ExpressionParser {

	private final SpelExpressionParser parser = new SpelExpressionParser();

	public ExpressionParser() {
	}

	/**
	 * 返回表达式的值的字符串形式，非法表达式抛出异常
	 */
	public String evaluate(String expression) {
		// String.valueOf turns a null value into the text null.
		return String.valueOf(parser.parseExpression(expression).getValue());
	}
}
