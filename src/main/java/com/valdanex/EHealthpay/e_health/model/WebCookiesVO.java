package com.valdanex.EHealthpay.e_health.model;

import com.valdanex.EHealthpay.network.model.BaseVO;

public class WebCookiesVO extends BaseVO {

    private String approval;

    public WebCookiesVO(String approval) {
        this.approval = approval;
    }
}
