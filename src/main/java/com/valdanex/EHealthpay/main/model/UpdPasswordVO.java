/*
 * Request body for a password change, built by AccountPresenter.updatePassword with both the new
 * pwd and old_pwd, then encrypted into the request.
 */
package com.valdanex.EHealthpay.main.model;

import com.valdanex.EHealthpay.network.model.BaseVO;

public class UpdPasswordVO extends BaseVO {
    private String approval;
    private String uid;
    private String pwd;
    private String old_pwd;

    public UpdPasswordVO(String approval, String uid, String pwd, String old_pwd) {
        this.approval = approval;
        this.uid = uid;
        this.pwd = pwd;
        this.old_pwd = old_pwd;
    }
}
