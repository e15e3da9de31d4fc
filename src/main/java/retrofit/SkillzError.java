/*
 * Checked exception that wraps a RetrofitError, keeping its message and the error itself as cause.
 */
package retrofit;

/**
 * The SDK's own error for a failed server call, made from Retrofit's error.
 */
public class SkillzError extends Exception {

    public SkillzError(RetrofitError error) {
        super(error.getMessage(), error);
    }
}
