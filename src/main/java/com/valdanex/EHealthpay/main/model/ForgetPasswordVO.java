/*
 * Request body for the forgot-password call; AccountPresenter.forgetPassword fills account with
 * its email argument before encryption.
 */
package com.valdanex.EHealthpay.main.model;

import com.valdanex.EHealthpay.network.model.BaseVO;

public class ForgetPasswordVO extends BaseVO{
    private String approval;
    private String account;

    public ForgetPasswordVO(String approval, String account) {
        this.approval = approval;
        this.account = account;
    }
}
