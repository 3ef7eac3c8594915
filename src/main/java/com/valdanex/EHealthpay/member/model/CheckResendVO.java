/*
 * Holds approval, uid and SMS code; checkResendCode serializes it with Gson, so the JSON keys
 * follow these field names.
 */
package com.valdanex.EHealthpay.member.model;

import com.valdanex.EHealthpay.network.model.BaseVO;

public class CheckResendVO extends BaseVO {
    private String approval;
    private String uid;
    private String sms_code;

    public CheckResendVO(String approval,String uid,String sms_code) {
        this.approval = approval;
        this.uid = uid;
        this.sms_code = sms_code;
    }
}
