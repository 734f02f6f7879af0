/*
 * Reports how a login ended: with an access token, with a failure exception, or with cancellation.
 */
package com.solvevia.vietidsdk;

import com.solvevia.vietidsdk.entities.AccessToken;

public interface OnVietIdLoginCallback {

	public void onSuccess(AccessToken accessToken);

	public void onFailed(VietIdException exception);

	public void onCancel();
}
