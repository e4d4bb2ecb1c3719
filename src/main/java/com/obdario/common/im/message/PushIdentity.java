/*
 * Pairs an identifier with a push token; only the token has a getter.
 */
package com.obdario.common.im.message;

/**
 * 推送的身份凭证
 */
public class PushIdentity {
    private String identifier;
    private String token;

    public PushIdentity(String identifier, String token) {
        this.identifier = identifier;
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
