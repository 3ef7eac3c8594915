/*
 * Holds the approval, account and password that addMember encrypts into the body of a new-member
 * request.
 */
package com.valdanex.EHealthpay.member.model;

import com.valdanex.EHealthpay.network.model.BaseVO;

public class AddMemberVO extends BaseVO {
    private String approval;
    private String account;
    private String pwd;

    public AddMemberVO(String approval,String account,String pwd) {
        this.approval = approval;
        this.account = account;
        this.pwd = pwd;
    }
}
