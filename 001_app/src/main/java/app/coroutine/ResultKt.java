package app.coroutine;

import app.continuation.Continuation;
import app.function.Function1;
import app.coroutine.Result;
import app.result.StackTraceRecovery;

public abstract class ResultKt {
    /**
     * A Failure gives a failed result holding its cause after stack-trace recovery; any other
     * value is wrapped unchanged as a success.
     */
    public static final Object unwrapResult(Object result, Continuation continuation) {
        if (result instanceof Failure) {
            Result.Companion companion = Result.Companion;
            return Result.failure(StackTraceRecovery.recoverStackTrace(((Failure) result).cause));
        }
        return Result.success(result);
    }

    // Overload used for the default argument: bit 0 of the mask drops the transform.
    public static Object mapResult(Object obj, Function1 function1, int i, Object obj2) {
        if ((i & 1) != 0) {
            function1 = null;
        }
        return mapResult(obj, function1);
    }

    /**
     * A failed result becomes a new Failure holding the same exception. A success stays as is when
     * transform is null, otherwise it is wrapped with the transform.
     */
    public static final Object mapResult(Object result, Function1 transform) {
        Object targetResult;
        Throwable exception = Result.exceptionOrNull(result);
        if (exception == null) {
            targetResult = transform == null ? result : new MappedResult(result, transform);
        } else {
            targetResult = new Failure(exception, false, 2, null);
        }
        return targetResult;
    }

    /**
     * Same failure conversion as mapResult, without a transform. A non-failed result is returned
     * unchanged.
     */
    public static final Object toFailure(Object result, Owner source) {
        Throwable exception = Result.exceptionOrNull(result);
        return exception != null ? new Failure(exception, false, 2, null) : result;
    }
}
