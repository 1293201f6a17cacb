// Stand-in for the Google Play services task: an already finished result or failure.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult mResult;
    private final Exception mException;

    private Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    // Throws the failure when it is of the given type, like the SDK's getResult.
    public <X extends Throwable> TResult getResult(Class<X> type) throws X {
        if (mException != null) {
            if (type.isInstance(mException)) throw type.cast(mException);
            throw new RuntimeException(mException);
        }
        return mResult;
    }
}
