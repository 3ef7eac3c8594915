package com.valdanex.EHealthpay.e_health.model;

import com.valdanex.EHealthpay.network.model.BaseVO;

public class UnReadNotifyVO extends BaseVO {

    private String approval;
    private String uid;

    public UnReadNotifyVO(String approval, String uid) {
        this.approval = approval;
        this.uid = uid;
    }
}
