/*
 * Carries native replies back to one page session by calling the script functions nativeResolve,
 * nativeReject and nativeCallback through the AppWebView. Each call passes a single map holding
 * the session id fixed at construction plus the transaction or callback details. Values the script
 * returns are discarded, except in sendCallback, where they go to the caller's callback when one
 * is given.
 */
package com.fenmero.app.api.core;

import android.webkit.ValueCallback;

import com.fenmero.app.ui.views.AppWebView;

import java.util.HashMap;

class ApiConnector {
  private final String instanceId;
  
  private final String sessionId;
  
  private final AppWebView webView;
  
  /**
   * A null callback is allowed, and the value is then dropped.
   */
  private static void deliverValue( ValueCallback callback, String value) {
    if (callback != null)
      callback.onReceiveValue(value); 
  }
  
  private static void discardValue( String value) {}
  
  ApiConnector(AppWebView webView, String sessionId, String instanceId) {
    this.webView = webView;
    this.sessionId = sessionId;
    this.instanceId = instanceId;
  }
  
  final AppWebView getWebView() {
    return this.webView;
  }
  
  private static void discardResult( String value) {}
  
  final void rejectTransaction( String transactionId,  Object error) {
    HashMap<String, Object> map = new HashMap<>();
    map.put("sessionId", this.sessionId);
    map.put("transactionId", transactionId);
    // An ApiError is not serialized; it is replaced by a map with code 0, so its own details never
    // reach the script. Any other error, null included, is passed as is.
    if (error instanceof ApiError) {
      HashMap<String, Object> errorMap = new HashMap<String, Object>();
      errorMap.put("code", 0);
      map.put("error", errorMap);
    } else {
      map.put("error", error);
    } 
      ValueCallback<String> callback = (value) -> {
          ApiConnector.discardValue(value);
      };
      Object[] jsArgs = new Object[1];
      jsArgs[0] = map;
    this.webView.invokeJsWithArgs(callback, "nativeReject", jsArgs);
  }
  
  /**
   * The instanceId parameter is used rather than the stored one, so callers choose which script
   * instance receives the event.
   */
  final void sendCallback( String instanceId,  String callbackName,  Object args,  ValueCallback resultCallback) {
      Object[] jsArgs = new Object[1];
      HashMap<String, Object> map = new HashMap<>();
      jsArgs[0] = map;
    map.put("sessionId", this.sessionId);
    map.put("instanceId", instanceId);
    map.put("callbackName", callbackName);
    map.put("args", args);
      ValueCallback<String> callback = (value) -> {
          ApiConnector.deliverValue(resultCallback, value);
      };
    this.webView.invokeJsWithArgs(callback, "nativeCallback", jsArgs);
  }
  
  final void resolveTransaction( String transactionId,  Object result) {
      Object[] jsArgs = new Object[1];
      HashMap<String, Object> map = new HashMap<>();
      jsArgs[0] = map;
    map.put("sessionId", this.sessionId);
    map.put("transactionId", transactionId);
    map.put("result", result);
      ValueCallback<String> callback = (value) -> {
          ApiConnector.discardResult(value);
      };
    this.webView.invokeJsWithArgs(callback, "nativeResolve", jsArgs);
  }
  
  final void sendInstanceCallback(String callbackName, Object args) {
    // Without a stored instance id there is no target, so the callback is silently skipped.
    if (this.instanceId == null)
      return; 
    sendCallback(this.instanceId, callbackName, args, null);
  }
}
