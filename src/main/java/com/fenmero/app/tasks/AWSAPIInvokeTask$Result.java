package com.fenmero.app.tasks;

public class AWSAPIInvokeTask$Result {
    public String response;
    public int httpStatus;
    public Object options;
}
