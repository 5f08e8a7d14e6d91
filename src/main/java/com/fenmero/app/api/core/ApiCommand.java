/*
 * Turns one JSON command string from script into an immutable ApiCommand naming the target class,
 * instance, method, transaction and session. Every key except args is required. Any missing or
 * mistyped key, or malformed JSON, makes parse return null.
 */
package com.fenmero.app.api.core;

import org.json.JSONException;
import org.json.JSONObject;

final class ApiCommand {
  final String className;
  
  final String instanceId;
  
  final String methodName;
  
  final Object args;
  
  final long remainApis;
  
  final String sessionId;
  
  final String transactionId;

  private ApiCommand(String transactionId, String sessionId, String className, String methodName, String instanceId, Object args, long remainApis) {
    this.transactionId = transactionId;
    this.sessionId = sessionId;
    this.className = className;
    this.methodName = methodName;
    this.instanceId = instanceId;
    this.args = args;
    this.remainApis = remainApis;
  }

  static ApiCommand parse(String commandJson) {
    try {
      Object args;
      JSONObject json = new JSONObject(commandJson);
      String transactionId = json.getString("transactionId");
      String sessionId = json.getString("sessionId");
      String className = json.getString("className");
      String methodName = json.getString("methodName");
      String instanceId = json.getString("instanceId");
      // remainApis must convert to a long; otherwise getLong throws and the whole command is
      // dropped.
      long remainApis = json.getLong("remainApis");
      Object arrayArgs = null;
      try {
        args = json.getJSONObject("args");
      } catch (JSONException e) {
        args = null;
      }
      // args is tried as an object first, then as an array. If both fail, for example when it is
      // absent or a plain number, args stays null.
      if (args == null) {
        try {
          arrayArgs = json.getJSONArray("args");
        } catch (JSONException e2) {
        }
        args = arrayArgs;
      }
      return new ApiCommand(transactionId, sessionId, className, methodName, instanceId, args, remainApis);
    } catch (JSONException e3) {
      return null;
    }
  }
}
