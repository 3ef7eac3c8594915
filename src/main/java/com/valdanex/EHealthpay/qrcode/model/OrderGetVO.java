/*
 * Carries the approval, uid and hospital strings that OrderPresenter encrypts into the order
 * request body.
 */
package com.valdanex.EHealthpay.qrcode.model;

import com.valdanex.EHealthpay.network.model.BaseVO;

public class OrderGetVO extends BaseVO {
    private String approval;
    private String uid;
    private String hospital;

    public OrderGetVO(String approval, String uid, String hospital) {
        this.approval = approval;
        this.uid = uid;
        this.hospital = hospital;
    }
}
