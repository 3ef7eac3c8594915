package com.valdanex.EHealthpay.e_health.model;

import com.valdanex.EHealthpay.network.model.BaseVO;

public class ResetNotifyStateVO extends BaseVO {
    private String approval;
    private String flag;
    private String uid;
    private String element;
    private String act;

    public ResetNotifyStateVO(String approval, String flag, String uid, String element, String act) {
        this.approval = approval;
        this.flag = flag;
        this.uid = uid;
        this.element = element;
        this.act = act;
    }

    public String getAct() {
        return act;
    }

    public String getApproval() {
        return approval;
    }

    public String getElement() {
        return element;
    }

    public String getFlag() {
        return flag;
    }

    public String getUid() {
        return uid;
    }
}
