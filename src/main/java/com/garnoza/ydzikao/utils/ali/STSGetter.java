/*
 * Supplies temporary OSS credentials by fetching JSON from a server URL through RequestAction. It
 * builds an OSSFederationToken from the access key id, secret, security token and expiration
 * fields. The OSS SDK calls getFederationToken whenever it needs credentials.
 */
package com.garnoza.ydzikao.utils.ali;

import android.util.Log;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.garnoza.ydzikao.net.RequestAction;

import org.json.JSONException;
import org.json.JSONObject;

public class STSGetter extends OSSFederationCredentialProvider {
    private String stsServer;


    public STSGetter(String url) {
        stsServer = url;
    }

    @Override
    public OSSFederationToken getFederationToken() {
        // The request blocks the thread that asks for the token.
        String response = RequestAction.getInstance().getString(stsServer);
        JSONObject json = null;
        try {
            json = new JSONObject(response);
            String ak = json.getString("accessKeyId");
            String sk = json.getString("accessKeySecret");
            String token = json.getString("securityToken");
            String expiration = json.getString("expiration");
            // All four keys must be present as strings.
            return new OSSFederationToken(ak, sk, token, expiration);
        } catch (JSONException e) {
            Log.e("GetSTSTokenFail", e.toString());
            e.printStackTrace();
        }
        // Returns null when the response is not valid JSON or a key is missing.
        return null;
    }
}
