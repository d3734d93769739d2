/*
 * Turns an HTTP response into a ResultResponse and routes it by its code. Parse failures and
 * non-numeric codes go to the handler's own onError. Code "0" sends the data value to the callback
 * of the handler's processor, and any other numeric code sends it an ErrorResponse built from the
 * code and description. The listener must be a ResultHandler.
 */
package com.lorlavan.tpvvinapplibrary.request;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.http.HttpResponse;
import com.lorlavan.tpvvinapplibrary.processing.ResultHandler;
import com.lorlavan.tpvvinapplibrary.processing.ResultProcessor;
import com.lorlavan.tpvvinapplibrary.response.ResultResponse;

import json.JsonMapper;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResultCallback implements RequestHandler.ResponseListener {

  public final RequestRepository.ResultListener callback;

  public ResultCallback(RequestRepository.ResultListener callback) {
    this.callback = callback;
  }

  @Override
  public final void onResponse(Object o) {
    HttpResponse response = (HttpResponse) o;
    ResultResponse result = new ResultResponse();
    try {
      JSONObject resultSuccessJson = new JSONObject(response.getBody().toString());
      result = (ResultResponse) new JsonMapper().create().fromJson(resultSuccessJson.toString(), ResultResponse.class);
    } catch (JSONException e) {
      e.printStackTrace();
      ((ResultHandler) callback).onError(new ErrorResponse("5548", "MAPPING_ERROR"));
      return;
    }
    ResultHandler handler = (ResultHandler) callback;
    String code = result.getCode();
    // the code must be numeric; "0" means success
    try {
      // A null or non-numeric code such as "abc" fails here; "00" parses but is not equal to "0",
      // so it is routed as an error with code "00".
      Integer.parseInt(code);
    } catch (NumberFormatException e) {
      handler.onError(new ErrorResponse("5548", "MAPPING_ERROR"));
      return;
    }
    if (code.equals("0")) {
      ResultProcessor.Outcome outcome = new ResultProcessor.Outcome(result.getData().getValue());
      handler.processor.callback.onSuccess(outcome);
    } else {
      ResultProcessor.Outcome outcome = new ResultProcessor.Outcome(new ErrorResponse(result.getCode(),
          result.getDescription()));
      handler.processor.callback.onError(outcome);
    }
  }

  @Override
  public final void onError(Object o) {
    ((ResultHandler) callback).onError((ErrorResponse) o);
  }
}
