package com.valdanex.EHealthpay.main.model;

import com.valdanex.EHealthpay.network.model.BaseVO;

/**
 * Built by resetPassword. The pwd is held exactly as the caller passes it.
 */
public class ResetPasswordVO extends BaseVO{
    private String approval;
    private String sms_code;
    private String pwd;

    public ResetPasswordVO(String approval, String sms_code, String pwd) {
        this.approval = approval;
        this.sms_code = sms_code;
        this.pwd = pwd;
    }
}
