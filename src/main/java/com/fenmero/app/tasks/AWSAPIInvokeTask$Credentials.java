package com.fenmero.app.tasks;

import org.json.JSONObject;

final class AWSAPIInvokeTask$Credentials {

    final String accessKeyId;

    final String secretKey;

    final String sessionToken;

    AWSAPIInvokeTask$Credentials(JSONObject json) {
        this.accessKeyId = json.optString("AccessKeyId", "");
        this.secretKey = json.optString("SecretKey", "");
        this.sessionToken = json.optString("SessionToken", "");
        json.optLong("Expiration", 0);
    }
}
