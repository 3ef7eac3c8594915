/*
 * Holds the approval, uid and account that resendSmsCode encrypts into the request body for
 * sending the SMS code again.
 */
package com.valdanex.EHealthpay.member.model;

import com.valdanex.EHealthpay.network.model.BaseVO;

public class ResendSmsVO extends BaseVO {
    private String approval;
    private String uid;
    private String account;

    public ResendSmsVO(String approval,String uid,String account) {
        this.approval = approval;
        this.uid = uid;
        this.account = account;
    }
}
