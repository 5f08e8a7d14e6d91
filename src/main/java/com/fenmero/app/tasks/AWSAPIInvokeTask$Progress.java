package com.fenmero.app.tasks;

public class AWSAPIInvokeTask$Progress {
    public Object options;
}
