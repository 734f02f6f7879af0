package com.solvevia.vietidsdk;

public interface OnShareAcc {

    /**
     * share kingid thành công
     */
    void onSuccess();
    void onSuccess(String userSyncJson);

    /**
     * share tài khoản thất bại
     * @param exception - exception
     */
    void onFail(VietIdException exception);
}
