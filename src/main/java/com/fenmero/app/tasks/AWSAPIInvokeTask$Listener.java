package com.fenmero.app.tasks;

public interface AWSAPIInvokeTask$Listener {

    void onTaskStarted(AWSAPIInvokeTask task);

    void onTaskCancelled(AWSAPIInvokeTask task, AWSAPIInvokeTask$Result result);

    void onTaskProgress(AWSAPIInvokeTask task, AWSAPIInvokeTask$Progress... progress);

    void onTaskFinished(AWSAPIInvokeTask task, AWSAPIInvokeTask$Result result);
}
