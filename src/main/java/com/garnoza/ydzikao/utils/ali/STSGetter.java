package com.garnoza.ydzikao.utils.ali;

import android.util.Log;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.garnoza.ydzikao.net.RequestAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches temporary STS credentials as JSON from the given server URL whenever the SDK asks for
 * them.
 */
public class STSGetter extends OSSFederationCredentialProvider {
    private String stsServer;


    public STSGetter(String url) {
        stsServer = url;
    }

    @Override
    public OSSFederationToken getFederationToken() {
        String st = RequestAction.getInstance().getString(stsServer);
        JSONObject s = null;
        try {
            s = new JSONObject(st);
            String ak = s.getString("accessKeyId");
            String sk = s.getString("accessKeySecret");
            String token = s.getString("securityToken");
            String expiration = s.getString("expiration");
            // Needs accessKeyId, accessKeySecret, securityToken and expiration. A missing field or
            // invalid JSON returns null instead.
            return new OSSFederationToken(ak, sk, token, expiration);
        } catch (JSONException e) {
            Log.e("GetSTSTokenFail", e.toString());
            e.printStackTrace();
        }
        return null;
    }
}
