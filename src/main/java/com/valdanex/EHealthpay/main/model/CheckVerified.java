package com.valdanex.EHealthpay.main.model;

import com.valdanex.EHealthpay.network.model.BaseVO;

/**
 * Built by AccountPresenter.checkVerified from its approval and uid arguments.
 */
public class CheckVerified extends BaseVO{
    private String approval;
    private String uid;

    public CheckVerified(String approval, String uid) {
        this.approval = approval;
        this.uid = uid;
    }
}
