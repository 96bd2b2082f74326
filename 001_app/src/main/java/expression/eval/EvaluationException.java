package expression.eval;

/**
 * Thrown when an expression can't be tokenized, parsed or evaluated. The factories name the kind
 * of failure in the message.
 */
public class EvaluationException extends Exception {

    public EvaluationException(String message) {
        super(message);
    }

    public EvaluationException(String message, Throwable cause) {
        super(message, cause);
    }

    public static EvaluationException error(String message) {
        return new EvaluationException(message);
    }

    public static EvaluationException classNotFound(String className) {
        return new EvaluationException("Class not found: " + className);
    }

    public static EvaluationException nullTarget(String expression, String name) {
        return new EvaluationException("Can't set '" + name + "' on null: " + expression);
    }

    public static EvaluationException memberNotFound(String expression, Class type, String name) {
        return new EvaluationException("No member '" + name + "' in " + (type != null ? type.getName() : "null")
                + ": " + expression);
    }
}
