/*
 * Holds one mutable string, the Base64 public key, which starts empty rather than null; nothing
 * else is kept, not even the Context.
 */
package com.calvotor.sgn.appmodulekit.iap;

import android.content.Context;

/**
 * Billing settings that Unity hands in. The public key starts empty; IAPHandler starts billing
 * setup only once SetPublicKey has set it.
 */
public class IAPConfig {
    private String mBase64encodedPublicKey = "";

    public IAPConfig(Context context) {
    }

    public String getBase64encodedPublicKey() {
        return mBase64encodedPublicKey;
    }

    public void setBase64encodedPublicKey(String base64encodedPublicKey) {
        mBase64encodedPublicKey = base64encodedPublicKey;
    }
}
