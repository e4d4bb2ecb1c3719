package com.obdario.common.im.session;

/**
 * 登陆IM服务器接口回调
 */
public interface ImLoginCallback {

    /**
     * 操作成功的回调
     */
    void onSuccess();

    /**
     * 操作失败的回调
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    void onError(int code, String msg);
}
