/*
 * Evaluates one expression from a token list by recursive descent: additive over multiplicative
 * over unary over primary. A primary is a literal, a parenthesised subexpression, or a dotted
 * reference resolved by reflection through variables, classes, fields, methods, nested classes and
 * "new". All parse methods share and advance the position cursor. evaluateAssignment first finds a
 * top-level "=" and then takes one of three paths: a plain expression, a simple assignment whose
 * name is recorded for the caller, or a field assignment whose object part a second parser
 * evaluates before setField runs. The static evaluate tokenizes the text, runs it, and stores a
 * simply assigned value in the variables map.
 */
package expression.eval;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpressionParser {
	/**
	 * Each element is a Tokenizer.Token, cast on every get. The map is shared with evaluate and
	 * with any nested parser built for a field target.
	 */
	private final List tokens;
	private final Map variables;
	/**
	 * Index of the next unconsumed token. It only moves forward, except in parsePrimary's literal
	 * retry and in evaluateAssignment, which jumps it past the "=".
	 */
	private int position = 0;
	/**
	 * Set only for the form "identifier = expression". The parser does not store the value itself;
	 * evaluate reads this name and does the storing.
	 */
	private String assignIdentifier = null;

	ExpressionParser(List tokens, Map variables) {
		this.tokens = tokens;
		this.variables = variables;
	}

	/**
	 * Only Integer, Long, Float and Double are negated, keeping their type. Any other value,
	 * including null or another Number such as Short, throws.
	 */
	private Object negate(Object value) throws EvaluationException {
		if (value instanceof Number) {
			if (value instanceof Integer) return -(Integer) value;
			if (value instanceof Long) return -(Long) value;
			if (value instanceof Float) return -(Float) value;
			if (value instanceof Double) return -(Double) value;
		}
		throw EvaluationException.error(String.format(
				"Cannot apply unary '-' operator to %s", value != null ? value.getClass().getName() : "null"));
	}

	/**
	 * Joins the token texts of the half-open range with no separators, so the tokens a, ".", b
	 * give "a.b". Used for member names and error text.
	 */
	private String tokenText(int fromIndex, int toIndex) {
		StringBuilder builder = new StringBuilder();
		for (int i = fromIndex; i < toIndex; i++) {
			builder.append(((Tokenizer.Token) tokens.get(i)).text);
		}
		return builder.toString();
	}

	/**
	 * Returns the index of the first "=" operator outside all brackets, or -1. The depth is
	 * clamped at zero, so a stray closer cannot make a later "=" look nested. In "f(x = 1)" the
	 * "=" sits at depth 1 and is ignored.
	 */
	private int indexOfAssignment() {
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			Tokenizer.Token tok = (Tokenizer.Token) tokens.get(i);
			if (tok.type == Tokenizer.TokenType.SEPARATOR) {
				if ("(".equals(tok.text) || "[".equals(tok.text) || "{".equals(tok.text)) {
					depth++;
				} else if (")".equals(tok.text) || "]".equals(tok.text) || "}".equals(tok.text)) {
					depth = Math.max(0, depth - 1);
				}
			} else if (depth == 0 && tok.type == Tokenizer.TokenType.OPERATOR && "=".equals(tok.text)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Left-associative: "1 - 2 - 3" folds as (1 - 2) - 3 = -4, because each right operand is only
	 * a multiplicative term.
	 */
	private Object parseAddSub() throws EvaluationException {
		Object result = parseMulDiv();
		while (position < tokens.size()) {
			Tokenizer.Token token = (Tokenizer.Token) tokens.get(position);
			if (token.type != Tokenizer.TokenType.OPERATOR || (!token.text.equals("+") && !token.text.equals("-")))
				break;
			String formatString = token.text;
			position++;
			Object right = parseMulDiv();
			if (formatString.equals("+")) {
				result = add(result, right);
			} else if (formatString.equals("-")) {
				result = subtract(result, right);
			}
		}
		return result;
	}

	/**
	 * Returns an empty array without consuming anything if no "(" follows, which parseNewInstance
	 * relies on for "new X" with no parentheses. An empty slot, as in the first slot of "f(,x)",
	 * becomes null because parseReference consumes nothing and returns null there.
	 */
	private Object[] parseArguments() throws EvaluationException {
		List<Object> args = new ArrayList<>();
		if (position >= tokens.size()
				|| ((Tokenizer.Token) tokens.get(position)).type != Tokenizer.TokenType.SEPARATOR
				|| !((Tokenizer.Token) tokens.get(position)).text.equals("(")) {
			return new Object[0];
		}
		position++; // Skip '('
		if (position < tokens.size()
				&& ((Tokenizer.Token) tokens.get(position)).type == Tokenizer.TokenType.SEPARATOR
				&& ((Tokenizer.Token) tokens.get(position)).text.equals(")")) {
			position++; // Skip ')'
			return new Object[0];
		}

		while (position < tokens.size()) {
			int startPos = position;
			args.add(parseExpression());
			// An argument list that runs out of tokens before ")" is an error instead of a silent
			// return.
			if (position >= tokens.size()) {
				throw EvaluationException.error("Unexpected end of input while parsing arguments");
			}
			Tokenizer.Token nextToken = (Tokenizer.Token) tokens.get(position);
			if (nextToken.type == Tokenizer.TokenType.SEPARATOR && nextToken.text.equals(",")) {
				position++;
				if (position == startPos) position++;
			} else if (nextToken.type == Tokenizer.TokenType.SEPARATOR && nextToken.text.equals(")")) {
				position++;
				break;
			} else {
				throw EvaluationException.error("Expected ',' or ')' in argument list, found: " + nextToken.text);
			}
		}
		return args.toArray();
	}

	/**
	 * Reads the identifiers after "new" as a dotted class name, stopping at the first identifier
	 * that is not followed by ".". For example "new java.util.ArrayList()" gives
	 * "java.util.ArrayList" with no arguments. If a context object is given, the name is prefixed
	 * with its class name and "$". So an object of class a.B followed by "new C()" looks up
	 * "a.B$C".
	 */
	private Object parseNewInstance(Object context) throws EvaluationException {
		position++; // Skip 'new'
		StringBuilder classNameBuilder = new StringBuilder();
		if (context != null) {
			classNameBuilder.append(context.getClass().getName()).append("$");
		}
		while (position < tokens.size()) {
			Tokenizer.Token token = (Tokenizer.Token) tokens.get(position);
			if (token.type == Tokenizer.TokenType.IDENTIFIER) {
				classNameBuilder.append(token.text);
				position++;
				if (position < tokens.size()
						&& ((Tokenizer.Token) tokens.get(position)).type == Tokenizer.TokenType.SEPARATOR
						&& ((Tokenizer.Token) tokens.get(position)).text.equals(".")) {
					classNameBuilder.append(".");
					position++;
				} else {
					break;
				}
			} else {
				break;
			}
		}

		Class clazz;
		try {
			// The class is resolved before the arguments are parsed, so an unknown class fails
			// before any argument expression runs.
			clazz = Class.forName(classNameBuilder.toString());
		} catch (ClassNotFoundException e) {
			throw EvaluationException.classNotFound(classNameBuilder.toString());
		}

		Object[] args = parseArguments();
		// An inner class takes its enclosing instance as the first constructor argument
		if (context != null) {
			Object[] newArgs = new Object[args.length + 1];
			newArgs[0] = context;
			System.arraycopy(args, 0, newArgs, 1, args.length);
			args = newArgs;
		}
		return DataHelper.newInstance(clazz, args, null, classNameBuilder.toString());
	}

	private Object parseExpression() throws EvaluationException {
		return parseAddSub();
	}

	/**
	 * Where a field assignment writes. type is the class searched, target is the instance (null
	 * for a static field of a Class value), name is the field, and text is the left-hand source
	 * used in messages.
	 */
	private static final class FieldTarget {
		final Class type;
		final Object target;
		final String name;
		final String text;

		FieldTarget(Class type1, Object target1, String name1, String text1) {
			this.type = type1;
			this.target = target1;
			this.name = name1;
			this.text = text1;
		}
	}

	/**
	 * The left side must end in ". identifier" with at least one token before the dot. For "p.x =
	 * 5" the "=" is at index 3, and tokens 0 to 1 exclusive, [p], become the object part. A
	 * smaller index such as "a b = 1" is rejected.
	 */
	private FieldTarget buildFieldTarget(int assignIndex) throws EvaluationException {
		if (assignIndex < 3) {
			throw EvaluationException.error("Invalid field assignment target");
		}
		final Tokenizer.Token nameToken = (Tokenizer.Token) tokens.get(assignIndex - 1);
		final Tokenizer.Token dotToken = (Tokenizer.Token) tokens.get(assignIndex - 2);
		if (nameToken.type != Tokenizer.TokenType.IDENTIFIER || dotToken.type != Tokenizer.TokenType.SEPARATOR || !".".equals(dotToken.text)) {
			throw EvaluationException.error("Invalid field assignment target");
		}

		final List objectTokens = new ArrayList<>(tokens.subList(0, assignIndex - 2));
		if (objectTokens.isEmpty()) {
			throw EvaluationException.error("Invalid field assignment target");
		}

		// The object part runs in a fresh parser over a copy of the prefix that shares the
		// variables. Its evaluateAssignment also checks that the whole prefix is consumed.
		ExpressionParser objectParser = new ExpressionParser(objectTokens, variables);
		Object objectValue = objectParser.evaluateAssignment();
		if (objectParser.getAssignTarget() != null) {
			throw EvaluationException.error("Assignment target is not a field path");
		}

		final String fieldExpression = tokenText(0, assignIndex);
		if (objectValue == null) {
			throw EvaluationException.nullTarget(
					fieldExpression,
					nameToken.text);
		}
		// A Class value means a static field, so no instance is kept.
		if (objectValue instanceof Class) {
			return new FieldTarget((Class) objectValue, null, nameToken.text, fieldExpression);
		}
		return new FieldTarget(objectValue.getClass(), objectValue, nameToken.text, fieldExpression);
	}

	/**
	 * Same loop shape as parseAddSub one level down, so "2 + 3 * 4" multiplies first and gives 14.
	 */
	private Object parseMulDiv() throws EvaluationException {
		Object result = parseUnary();
		while (position < tokens.size()) {
			Tokenizer.Token token = (Tokenizer.Token) tokens.get(position);
			if (token.type != Tokenizer.TokenType.OPERATOR || (!token.text.equals("*") && !token.text.equals("/")))
				break;
			String formatString = token.text;
			position++;
			Object right = parseUnary();
			if (formatString.equals("*")) {
				result = multiply(result, right);
			} else if (formatString.equals("/")) {
				result = divide(result, right);
			}
		}
		return result;
	}

	/**
	 * Walks identifiers separated by dots while keeping a current class/object pair, and builds
	 * nameBuilder as the dotted text so far. While no class is known, each identifier lengthens
	 * the candidate class name. For "java.util.List", "java" and "java.util" fail and
	 * "java.util.List" resolves. Once a class is known, an identifier followed by "(" is a method
	 * call; otherwise it is a field read, then a nested-class lookup. It returns the object if
	 * there is one, else the class, else null.
	 */
	private Object parseReference() throws EvaluationException {
		StringBuilder nameBuilder = new StringBuilder();
		EvaluationException firstException = null;
		boolean identifierProcessed = false;
		boolean expectIdentifier = true;

		Class referenceClass = null;
		Object referenceObject = null;

		while (position < tokens.size()) {
			Tokenizer.Token token = (Tokenizer.Token) tokens.get(position);
			Tokenizer.TokenType tokenType = token.type;
			String tokenValue = token.text;
			// A query token lists constructors, fields, interfaces or methods of the current class
			// and ends the reference immediately.
			if (tokenType == Tokenizer.TokenType.QUERY) {
				if (referenceClass == null) throw EvaluationException.error("No class reference available for " + nameBuilder);
				switch (tokenValue) {
					case "*c": return DataHelper.listConstructors(referenceClass);
					case "*f": return DataHelper.listFields(referenceClass);
					case "*i": return DataHelper.listInterfaces(referenceClass);
					case "*m": return DataHelper.listMethods(referenceClass);
					default:  throw EvaluationException.error("Unknown query: " + tokenValue);
				}
			}
			if (tokenType == Tokenizer.TokenType.IDENTIFIER) {
				// "new" needs at least one following token. The current object, possibly null, is
				// passed as the enclosing instance for an inner class.
				if ("new".equals(tokenValue) && position + 1 < tokens.size()) {
					int newStart = position;
					referenceObject = parseNewInstance(referenceObject);
					referenceClass = referenceObject.getClass();
					nameBuilder.append(tokenText(newStart, position));
				} else if (nameBuilder.length() == 0 && variables.containsKey(tokenValue)) {
					referenceObject = variables.get(tokenValue);
					if (referenceObject instanceof Class) {
						referenceClass = (Class) referenceObject;
						referenceObject = null;
					} else if (referenceObject != null) {
						referenceClass = referenceObject.getClass();
					}
					nameBuilder.append(tokenValue);
					position++;
				} else {
					if (nameBuilder.length() > 0) {
						nameBuilder.append(".");
					}
					nameBuilder.append(tokenValue);
					String className = nameBuilder.toString();

					if (referenceClass == null) {
						try {
							referenceClass = Class.forName(className);
						} catch (ClassNotFoundException e) {
							// Remember the failure; a longer dotted name may still resolve to a class
							firstException = EvaluationException.classNotFound(className);
							position++;
							expectIdentifier = false;
							continue;
						}
						position++; // Consume identifier
						referenceObject = null; // Static access has no instance
					} else if (position + 1 < tokens.size()
							&& ((Tokenizer.Token) tokens.get(position + 1)).type == Tokenizer.TokenType.SEPARATOR
							&& ((Tokenizer.Token) tokens.get(position + 1)).text.equals("(")) {
						position++;
						// A method result replaces the pair. A null result clears the class, so a
						// following identifier goes back to class-name lookup on the dotted text.
						referenceObject = DataHelper.invokeMethod(referenceClass, referenceObject, tokenValue, parseArguments(), className);
						if (referenceObject != null) {
							referenceClass = referenceObject.getClass();
						} else {
							referenceClass = null;
						}
					} else {
						try {
							referenceObject = DataHelper.getField(referenceClass, referenceObject, tokenValue, className);
							if (referenceObject != null) {
								referenceClass = referenceObject.getClass();
							} else {
								referenceClass = null;
							}
							position++;
						} catch (EvaluationException e) {
							// Not a field: try a nested class of that name
							try {
								referenceClass = Class.forName(referenceClass.getName() + "$" + tokenValue);
								position++;
								referenceObject = null;
							} catch (ClassNotFoundException e2) {
								throw EvaluationException.memberNotFound(className, referenceClass, tokenValue);
							}
						}
					}
				}
				// Any resolved identifier cancels an earlier class-not-found failure, which is
				// thrown only if nothing ever resolves.
				firstException = null;
				expectIdentifier = false;
				identifierProcessed = true;
				continue;
			}
			// After a dot, or at the very start, a non-identifier is an error if a name was begun,
			// as in "a.)". At the start it simply ends the reference with nothing consumed.
			if (expectIdentifier) {
				if (!nameBuilder.toString().isEmpty()) {
					throw EvaluationException.error("Expected identifier, found: " + tokenValue);
				}
				break;
			}
			if (tokenType == Tokenizer.TokenType.SEPARATOR && tokenValue.equals(".")) {
				position++;
				expectIdentifier = true;
				continue;
			}
			// Any other token, such as an operator, ")" or ",", ends the reference and is left for
			// the callers.
			break;
		}
		if (referenceObject != null) {
			return referenceObject;
		} else if (referenceClass != null) {
			return referenceClass;
		} else if (identifierProcessed) {
			// We processed identifiers but couldn't resolve anything
			return null;
		} else if (firstException != null) {
			// Reached when the only identifiers never formed a known class, as with a lone unknown
			// name such as "foo".
			throw firstException;
		} else {
			return null;
		}
	}

	/**
	 * Tries a literal first, then a parenthesised subexpression, and otherwise falls back to a
	 * dotted reference.
	 */
	private Object parsePrimary() throws EvaluationException {
		if (position >= tokens.size()) {
			throw EvaluationException.error("Unexpected end of expression");
		}
		Tokenizer.Token token = (Tokenizer.Token) tokens.get(position);
		if (token.type == Tokenizer.TokenType.NUMBER || token.type == Tokenizer.TokenType.STRING_LITERAL || token.type == Tokenizer.TokenType.CHAR_LITERAL
				|| token.type == Tokenizer.TokenType.LITERAL) {
			position++;
			// An unparseable number or malformed character literal is an error. For other tokens the
			// position is restored and the token is tried as a parenthesis or a reference.
			try {
				return parseLiteral(token.text);
			} catch (DataHelper.ReflectorException e) {
				if (token.type == Tokenizer.TokenType.NUMBER) {
					throw EvaluationException.error("Invalid number: " + token.text);
				}
				// The position is stepped back so the same token is tried again below as "(" or as
				// a reference.
				position--;
			} catch (IllegalArgumentException e) {
				// This catches the IllegalArgumentException raised for an empty or multi-character
				// char literal.
				throw EvaluationException.error(e.getMessage());
			}
		}
		if (token.type == Tokenizer.TokenType.SEPARATOR && token.text.equals("(")) {
			position++;
			Object result = parseExpression();
			if (position >= tokens.size()
					|| ((Tokenizer.Token) tokens.get(position)).type != Tokenizer.TokenType.SEPARATOR
					|| !((Tokenizer.Token) tokens.get(position)).text.equals(")")) {
				throw EvaluationException.error("Expected ')' after expression");
			}
			// The closing ")" is consumed here, so callers see the token after it.
			position++;
			return result;
		}
		return parseReference();
	}

	/**
	 * The checks run in a fixed order: keywords, quoted string, quoted char, hex, suffix, decimal
	 * or exponent, and finally integer. The order matters, for example "0x1F" is caught by the hex
	 * branch and gives 31, never a float. Any text that no branch accepts becomes
	 * ReflectorException.
	 */
	static Object parseLiteral(String literal) throws DataHelper.ReflectorException {
		// Handle keywords
		switch (literal) {
			case "null":
				return null;
			case "true":
				return Boolean.TRUE;
			case "false":
				return Boolean.FALSE;
		}
		// Handle string literals with proper escape sequence processing
		if (literal.startsWith("\"") && literal.endsWith("\"")) {
			String content = literal.substring(1, literal.length() - 1);
			return parseStringLiteral(content);
		}
		// Handle character literals with escape sequences
		if (literal.startsWith("'") && literal.endsWith("'")) {
			String content = literal.substring(1, literal.length() - 1);
			if (content.isEmpty()) {
				throw new IllegalArgumentException("Empty character literal: " + literal);
			}
			if (content.startsWith("\\")) {
				return parseCharLiteral(content);
			}
			if (content.length() == 1) {
				return content.charAt(0);
			} else {
				throw new IllegalArgumentException("Invalid character literal: " + literal);
			}
		}
		// Handle hexadecimal literals with proper range detection
		if (literal.startsWith("0x") || literal.startsWith("0X")) {
			try {
				String hexValue = literal.substring(2);
				if (hexValue.isEmpty()) {
					throw new NumberFormatException("Empty hex literal");
				}
				// Determine if it's a long based on digit count
				if (hexValue.length() > 8) {
					return Long.parseLong(hexValue, 16);
				} else {
					return (int) Long.parseLong(hexValue, 16);
				}
			} catch (NumberFormatException e) {
				// Fall through to other numeric parsing
			}
		}
		try {
			// Handle explicit suffixes
			if (literal.endsWith("L") || literal.endsWith("l")) {
				return Long.parseLong(literal.substring(0, literal.length() - 1));
			} else if (literal.endsWith("F") || literal.endsWith("f")) {
				return Float.parseFloat(literal.substring(0, literal.length() - 1));
			} else if (literal.endsWith("D") || literal.endsWith("d")) {
				return Double.parseDouble(literal.substring(0, literal.length() - 1));
			} else if (literal.contains(".") || literal.toLowerCase().contains("e")) {
				// Check for scientific notation or decimal point
				return Double.parseDouble(literal);
			} else {
				// For integers, use the most appropriate type
				try {
					// Integers get the narrowest type that fits: "5" gives Integer and
					// "3000000000" gives Long. Text too long for a long, such as a 20-digit
					// number, becomes a Double.
					long longValue = Long.parseLong(literal);
					if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
						return (int) longValue;
					} else {
						return Long.parseLong(literal);
					}
				} catch (NumberFormatException e) {
					// For very large numbers, use double
					return Double.parseDouble(literal);
				}
			}
		} catch (NumberFormatException e) {
			throw new DataHelper.ReflectorException();
		}
	}

	/**
	 * The sign binds to a single primary, so "-2 * 3" is (-2) * 3. A second sign such as "--2"
	 * reaches parsePrimary as an operator token.
	 */
	private Object parseUnary() throws EvaluationException {
		if (position < tokens.size()
				&& ((Tokenizer.Token) tokens.get(position)).type == Tokenizer.TokenType.OPERATOR) {
			String formatString = ((Tokenizer.Token) tokens.get(position)).text;
			if (formatString.equals("+") || formatString.equals("-")) {
				position++;
				Object operand = parsePrimary();
				if (formatString.equals("+")) return operand;
				if (formatString.equals("-")) {
					return negate(operand);
				}
			}
		}
		return parsePrimary();
	}

	/**
	 * If either side is a String, the two values are concatenated, and null prints as "null", so
	 * "a" + null gives "anull". Otherwise the numeric type is chosen as Integer, then Long, then
	 * Float, then Double. 1 + 2L gives 3L, 1 + 2f gives 3.0f, and a Short with an Integer falls to
	 * double, so 1 + (short) 2 gives 3.0.
	 */
	private Object add(Object a, Object b) throws EvaluationException {
		if (a instanceof String || b instanceof String) {
			return String.valueOf(a) + String.valueOf(b);
		}
		if (a instanceof Number && b instanceof Number) {
			if (a instanceof Integer && b instanceof Integer)
				return (Integer) a + (Integer) b;
			if ((a instanceof Long || a instanceof Integer)
					&& (b instanceof Long || b instanceof Integer))
				return ((Number) a).longValue() + ((Number) b).longValue();
			if ((a instanceof Float || b instanceof Float)
					&& !(a instanceof Double || b instanceof Double))
				return ((Number) a).floatValue() + ((Number) b).floatValue();
			return ((Number) a).doubleValue() + ((Number) b).doubleValue();
		}
		throw EvaluationException.error(String.format(
				"Cannot apply '+' operator to %s and %s",
				a != null ? a.getClass().getName() : "null",
				b != null ? b.getClass().getName() : "null"));
	}

	private Object divide(Object a, Object b) throws EvaluationException {
		if (a instanceof Number && b instanceof Number) {
			// Zero is tested through doubleValue before the type is chosen, so 0, 0L and 0.0 are
			// all rejected. Float and double division by zero therefore raise this error too,
			// never Infinity.
			if (((Number) b).doubleValue() == 0.0) {
				throw EvaluationException.error("Division by zero");
			}
			// Integer and long division truncate, so 7 / 2 gives 3, while 7 / 2.0 gives 3.5.
			if (a instanceof Integer && b instanceof Integer)
				return (Integer) a / (Integer) b;
			if ((a instanceof Long || a instanceof Integer)
					&& (b instanceof Long || b instanceof Integer))
				return ((Number) a).longValue() / ((Number) b).longValue();
			if ((a instanceof Float || b instanceof Float)
					&& !(a instanceof Double || b instanceof Double))
				return ((Number) a).floatValue() / ((Number) b).floatValue();
			return ((Number) a).doubleValue() / ((Number) b).doubleValue();
		}
		throw EvaluationException.error(String.format(
				"Cannot apply '/' operator to %s and %s",
				a != null ? a.getClass().getName() : "null",
				b != null ? b.getClass().getName() : "null"));
	}

	/**
	 * Same type choice as add, without string concatenation.
	 */
	private Object multiply(Object a, Object b) throws EvaluationException {
		if (a instanceof Number && b instanceof Number) {
			if (a instanceof Integer && b instanceof Integer)
				return (Integer) a * (Integer) b;
			if ((a instanceof Long || a instanceof Integer)
					&& (b instanceof Long || b instanceof Integer))
				return ((Number) a).longValue() * ((Number) b).longValue();
			if ((a instanceof Float || b instanceof Float)
					&& !(a instanceof Double || b instanceof Double))
				return ((Number) a).floatValue() * ((Number) b).floatValue();
			return ((Number) a).doubleValue() * ((Number) b).doubleValue();
		}
		throw EvaluationException.error(String.format(
				"Cannot apply '*' operator to %s and %s",
				a != null ? a.getClass().getName() : "null",
				b != null ? b.getClass().getName() : "null"));
	}

	/**
	 * Same type choice as add, without string concatenation.
	 */
	private Object subtract(Object a, Object b) throws EvaluationException {
		if (a instanceof Number && b instanceof Number) {
			if (a instanceof Integer && b instanceof Integer)
				return (Integer) a - (Integer) b;
			if ((a instanceof Long || a instanceof Integer)
					&& (b instanceof Long || b instanceof Integer))
				return ((Number) a).longValue() - ((Number) b).longValue();
			if ((a instanceof Float || b instanceof Float)
					&& !(a instanceof Double || b instanceof Double))
				return ((Number) a).floatValue() - ((Number) b).floatValue();
			return ((Number) a).doubleValue() - ((Number) b).doubleValue();
		}
		throw EvaluationException.error(String.format(
				"Cannot apply '-' operator to %s and %s",
				a != null ? a.getClass().getName() : "null",
				b != null ? b.getClass().getName() : "null"));
	}

	private static char parseCharLiteral(String content) {
		if (content.length() == 1) return content.charAt(0);
		if (content.charAt(0) == '\\') {
			char escape = content.charAt(1);
			switch (escape) {
				case 'n':
					return '\n';
				case 't':
					return '\t';
				case 'r':
					return '\r';
				case 'b':
					return '\b';
				case 'f':
					return '\f';
				case '\\':
					return '\\';
				case '\'':
					return '\'';
				case '"':
					return '"';
				case 'u':
					if (content.length() >= 6) {
						try {
							return (char) Integer.parseInt(content.substring(2, 6), 16);
						} catch (NumberFormatException ignored) {
						}
					}
					break;
			}
			// Unknown or malformed escapes yield the escaped character itself
			return escape;
		}
		return content.charAt(0);
	}

	private static String parseStringLiteral(String content) {
		StringBuilder result = new StringBuilder(content.length());
		boolean escaped = false;
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			if (escaped) {
				switch (c) {
					case 'n':
						result.append('\n');
						break;
					case 't':
						result.append('\t');
						break;
					case 'r':
						result.append('\r');
						break;
					case 'b':
						result.append('\b');
						break;
					case 'f':
						result.append('\f');
						break;
					case '\\':
						result.append('\\');
						break;
					case '\'':
						result.append('\'');
						break;
					case '"':
						result.append('"');
						break;
					case 'u':
						if (i + 4 < content.length()) {
							String hex = content.substring(i + 1, i + 5);
							try {
								result.append((char) Integer.parseInt(hex, 16));
							} catch (NumberFormatException e) {
								result.append('u');
								result.append(hex);
							}
							i += 4;
						} else {
							result.append('u');
						}
						break;
					default:
						result.append(c);
						break;
				}
				escaped = false;
			} else if (c == '\\') {
				escaped = true;
			} else {
				result.append(c);
			}
		}
		// A lone trailing backslash has nothing to escape, so it is kept as written.
		if (escaped) result.append('\\');
		return result.toString();
	}

	/**
	 * Evaluates one expression over the variables; "name = value" stores value under name.
	 */
	public static Object evaluate(String text, Map variables) throws EvaluationException {
		// A variable assignment is committed only after the whole right side has evaluated. A
		// failed evaluation leaves the map unchanged.
		ExpressionParser parser = new ExpressionParser(Tokenizer.tokenize(text), variables);
		Object value = parser.evaluateAssignment();
		if (parser.getAssignTarget() != null) {
			// A null result is stored as well, so the name then maps to null.
			variables.put(parser.getAssignTarget(), value);
		}
		return value;
	}

	/**
	 * Non-null only after evaluateAssignment has handled the form "name = ...".
	 */
	String getAssignTarget() {
		return assignIdentifier;
	}

	/**
	 * Leftover tokens are an error unless the next one is a query token. For example "1 2" fails
	 * with "Unexpected token: 2".
	 */
	private void checkAllConsumed() throws EvaluationException {
		if (position < tokens.size()
				&& ((Tokenizer.Token) tokens.get(position)).type != Tokenizer.TokenType.QUERY) {
			throw EvaluationException.error("Unexpected token: " + ((Tokenizer.Token) tokens.get(position)).text);
		}
	}

	/**
	 * Only the first top-level "=" counts. "a = b = 1" therefore parses "b" as the value and then
	 * fails in checkAllConsumed on the second "=".
	 */
	Object evaluateAssignment() throws EvaluationException {
		int assignIndex = indexOfAssignment();
		if (assignIndex == -1) {
			Object result = parseExpression();
			checkAllConsumed();
			return result;
		}
		// An "=" with nothing before or nothing after, as in "= 1" or "x =", is rejected.
		if (assignIndex == 0 || assignIndex >= tokens.size() - 1) {
			throw EvaluationException.error("Invalid assignment expression");
		}
		FieldTarget fieldTarget = null;
		// Anything other than a single identifier before "=" is treated as a field path, and its
		// object is evaluated before the right side.
		if (assignIndex != 1
				|| ((Tokenizer.Token) tokens.get(0)).type != Tokenizer.TokenType.IDENTIFIER) {
			fieldTarget = buildFieldTarget(assignIndex);
		} else {
			assignIdentifier = ((Tokenizer.Token) tokens.get(0)).text;
		}

		// Jumping past "=" keeps the left-side tokens from being parsed as part of the value.
		position = assignIndex + 1;
		Object value = parseExpression();
		checkAllConsumed();
		if (fieldTarget != null) {
			// The field is written only after the right side has evaluated and all tokens are
			// consumed. The written value is also the result.
			DataHelper.setField(fieldTarget.type, fieldTarget.target, fieldTarget.name, value, fieldTarget.text);
		}
		return value;
	}
}
