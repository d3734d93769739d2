/*
 * Turns a raw HTTP response listener into a mapped one. The response body is parsed as JSON and
 * mapped to a MappedResponse, which is passed to onSuccess; the wrapped listener must be a
 * MappedResponseHandler.
 */
package com.lorlavan.tpvvinapplibrary.request;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.handler.MappedResponseHandler;
import com.lorlavan.tpvvinapplibrary.http.HttpResponse;
import com.lorlavan.tpvvinapplibrary.model.MappedResponse;

import json.JsonMapper;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonMappingCallback implements RequestHandler.ResponseListener {

  public final RequestRepository.MappedResponseListener callback;

  public JsonMappingCallback(RequestRepository.MappedResponseListener callback) {
    this.callback = callback;
  }

  @Override
  public final void onResponse(Object o) {
    // Only a JSONException from parsing becomes a MAPPING_ERROR, and in that case onSuccess is not
    // called.
    HttpResponse response = (HttpResponse) o;
    MappedResponse mapped = new MappedResponse();
    try {
      JSONObject json = new JSONObject(response.getBody());
      mapped = (MappedResponse) new JsonMapper().create().fromJson(json.toString(), MappedResponse.class);
    } catch (JSONException e) {
      ((MappedResponseHandler) callback).onError(new ErrorResponse("5548", "MAPPING_ERROR"));
      return;
    }
    ((MappedResponseHandler) callback).onSuccess(mapped);
  }

  /**
   * Transport errors pass straight through; the object must be an ErrorResponse.
   */
  @Override
  public final void onError(Object o) {
    ((MappedResponseHandler) callback).onError((ErrorResponse) o);
  }
}
