/*
 * Generic callback that delivers either a typed result or a failure exception.
 */
package com.solvevia.vietidsdk;

public interface OnVietIdResponse<T> {

	public void onSuccess(T result);

	public void onFailed(VietIdException exception);
}
