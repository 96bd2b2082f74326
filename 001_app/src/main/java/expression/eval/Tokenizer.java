package expression.eval;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an expression into tokens for ExpressionParser. Literal tokens keep their quotes and
 * suffixes; ExpressionParser.parseLiteral reads them. "*c", "*f", "*i" and "*m" right after a "."
 * are member queries; anywhere else "*" is the multiply operator.
 */
public class Tokenizer {

    public enum TokenType {
        IDENTIFIER, NUMBER, STRING_LITERAL, CHAR_LITERAL, LITERAL, OPERATOR, SEPARATOR, QUERY
    }

    public static class Token {
        public final TokenType type;
        public final String text;

        public Token(TokenType type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            return type + ":" + text;
        }
    }

    public static List<Token> tokenize(String input) throws EvaluationException {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int length = input.length();
        while (i < length) {
            char c = input.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int start = i;
            if (Character.isJavaIdentifierStart(c)) {
                while (i < length && Character.isJavaIdentifierPart(input.charAt(i))) i++;
                String word = input.substring(start, i);
                boolean literal = "null".equals(word) || "true".equals(word) || "false".equals(word);
                tokens.add(new Token(literal ? TokenType.LITERAL : TokenType.IDENTIFIER, word));
            } else if (Character.isDigit(c)) {
                while (i < length) {
                    char d = input.charAt(i);
                    if (Character.isLetterOrDigit(d) || d == '.') {
                        i++;
                    } else if ((d == '+' || d == '-') && (input.charAt(i - 1) == 'e' || input.charAt(i - 1) == 'E')
                            && !input.startsWith("0x", start) && !input.startsWith("0X", start)) {
                        i++;
                    } else {
                        break;
                    }
                }
                tokens.add(new Token(TokenType.NUMBER, input.substring(start, i)));
            } else if (c == '"' || c == '\'') {
                i++;
                while (i < length && input.charAt(i) != c) {
                    if (input.charAt(i) == '\\') i++;
                    i++;
                }
                if (i >= length) {
                    throw EvaluationException.error("Unterminated literal at " + start);
                }
                i++;
                tokens.add(new Token(c == '"' ? TokenType.STRING_LITERAL : TokenType.CHAR_LITERAL,
                        input.substring(start, i)));
            } else if (c == '*' && i + 1 < length && "cfim".indexOf(input.charAt(i + 1)) >= 0 && afterDot(tokens)
                    && (i + 2 >= length || !Character.isJavaIdentifierPart(input.charAt(i + 2)))) {
                i += 2;
                tokens.add(new Token(TokenType.QUERY, input.substring(start, i)));
            } else if ("+-*/=".indexOf(c) >= 0) {
                i++;
                tokens.add(new Token(TokenType.OPERATOR, String.valueOf(c)));
            } else if ("()[]{},.".indexOf(c) >= 0) {
                i++;
                tokens.add(new Token(TokenType.SEPARATOR, String.valueOf(c)));
            } else {
                throw EvaluationException.error("Unexpected character '" + c + "' at " + start);
            }
        }
        return tokens;
    }

    private static boolean afterDot(List<Token> tokens) {
        if (tokens.isEmpty()) return false;
        Token last = tokens.get(tokens.size() - 1);
        return last.type == TokenType.SEPARATOR && ".".equals(last.text);
    }
}
