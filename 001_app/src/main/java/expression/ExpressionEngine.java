package expression;

import java.util.HashMap;
import java.util.Map;

import expression.eval.EvaluationException;
import expression.eval.ExpressionParser;

/**
 * Named objects (the screen, cache and page managers ...) that expressions reach by name, and the
 * entry point that evaluates an expression over them.
 */
public class ExpressionEngine {

    private static final ExpressionEngine sInstance = new ExpressionEngine();

    private final Map<String, Object> variables = new HashMap<>();

    public static ExpressionEngine getInstance() {
        return sInstance;
    }

    public synchronized void register(String name, Object value) {
        variables.put(name, value);
    }

    public synchronized Object evaluate(String expression) throws EvaluationException {
        return ExpressionParser.evaluate(expression, variables);
    }
}
