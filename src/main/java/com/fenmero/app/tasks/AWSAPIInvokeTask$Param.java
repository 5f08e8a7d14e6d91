package com.fenmero.app.tasks;

import java.util.Map;

public class AWSAPIInvokeTask$Param {
    public String cognitoIdentityId, method, url;
    public String body;
    public Map<String, String> headers;
    public Object options;
}
