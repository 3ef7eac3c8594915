/*
 * Request object that adds token, dt and scope to the fixed fields it inherits from BaseVO.
 */
package com.valdanex.EHealthpay.network.model;

public class AuthVO extends BaseVO {

    private String token;
    private String dt;
    private String scope;

    /**
     * Stores the three arguments as given, with no checks.
     */
    public AuthVO(String token, String dt, String scope) {
        this.token = token;
        this.dt = dt;
        this.scope = scope;
    }
}
