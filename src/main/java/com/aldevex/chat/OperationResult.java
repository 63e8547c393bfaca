package com.aldevex.chat;

/**
 * Represents the result of an operation. The result may be an error or the result value. This allows for code that returns an error or a
 * value without the need to parse out an error state and error codes or messages from the actual value.
 *
 */
public class OperationResult<ResultType> {

    /**
     * The result value of this operation
     */
    private ResultType value;

    /**
     * The exception, if there was an error
     */
    private Exception error;

    /**
     * Instantiate a new operation result
     */
    public OperationResult() {

    }

    /**
     * Instantiate a new operation result
     *
     * @param value The result value
     */
    public OperationResult(ResultType value) {
        super();
        this.value = value;
    }

    /**
     * Get the result value of this operation
     *
     * @return The result
     */
    public ResultType getValue() {
        return value;
    }

    /**
     * Set the result value of this operation
     *
     * @param value The result
     */
    public void setValue(ResultType value) {
        this.value = value;
    }

    /**
     * Gets whether this result had an error
     *
     * @return <code>true</code> if this result has an error; otherwise <code>false</code>.
     */
    public boolean hasError() {
        // Only the error decides failure; a value set alongside an error is still returned by
        // getValue.
        return error != null;
    }

    /**
     * Gets the error set by a failed operation
     *
     * @return The error, or <code>null</code> for no errors or non-error state
     */
    public Exception getError() {
        return error;
    }

    /**
     * Set a given error for this operation
     *
     * @param error The error of the failed operation
     */
    public void setError(Exception error) {
        // Passing null clears the error, so hasError returns false again.
        this.error = error;
    }
}
