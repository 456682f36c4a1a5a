/*
 * Sends JSON API requests to one of several server base URIs and reports each outcome through an
 * ApiCallback with an int result code. submit builds the URL and entity on the default task pool,
 * waits for the looper thread's handler, then posts sendRequest to that thread. sendRequest starts
 * the async HTTP call and schedules a timeout task on the sequential task pool. Whichever of
 * onSuccess, onFailure or onTimeout runs first reports the result; the response paths report only
 * when they can still cancel the timeout task. Timeouts and failures share one counter that
 * rotates the active server.
 */
package com.oe.luckysdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpApiPool {

	/**
	 * Result codes used here: 0 with a parsed response for HTTP 200, the HTTP status for other
	 * statuses, 1000 when building or sending fails, 1001 on timeout and 1004 when the body cannot
	 * be read; the response is null in the error cases.
	 */
	public interface ApiCallback {
		void ApiReturned(ApiRequest request, ApiResponse response, int result);
	}

	public static class ApiRequest extends ApiBase {
		public ApiKey apiKey = null;
		/**
		 * Delay after sending before the timeout task runs onTimeout.
		 */
		public long timeoutMillis = 9000L;

		/**
		 * Each new request takes the next value of the shared static counter, starting at 0.
		 */
		public final long id = idCounter.getAndIncrement();
		private static AtomicLong idCounter = new AtomicLong(0);

		public ApiRequest(ApiKey apiKey, String body) {
			super();
			this.apiKey = apiKey;
			this.body = body;
		}

		public ApiRequest(ApiKey apiKey, Map<String, Object> body) {
			this(apiKey, new JSONObject(body).toString());
		}

		public String getMethod() {
			return super.methodName(apiKey.method);
		}

		/**
		 * For method 0 with uri "user/info" and body "{}", the encoded params are "%7B%7D" and the
		 * result is "user/info?body=%7B%7D"; other methods get the bare uri. submit then prefixes
		 * the current server URI and a slash.
		 */
		public String buildUrl() throws UnsupportedEncodingException {
			String params = URLEncoder.encode(getParams(), "UTF-8");
			// GET (0) and DELETE (3) carry the params in the query string
			return apiKey.uri
					+ ((apiKey.method == 0 || apiKey.method == 3)
							&& (params != null && params.length() > 0) ? "?body=" + params : "");
		}

		public String getParams() {
			return body;
		}

		public String describe() {
			return "{version:" + apiKey.version + ",uri:" + apiKey.uri + ",method:" + getMethod() + ", params:" + body
					+ "}";
		}

		@Override
		public String toString() {
			return "{id:" + id + ", timeout:" + timeoutMillis + ", api:" + describe() + "}";
		}
	}

	public static class ApiResponse extends ApiBase {
		/**
		 * Stays -1 unless parse succeeds.
		 */
		public int code = -1;
		public String reason = "Not initialized Object";
		public String errorDisplayMessage = "Not initialized Object";

		public Map<String, Object> bodyMap = new HashMap<String, Object>();

		public ApiResponse(String body) {
			this(body, true);
		}

		public ApiResponse(String body, boolean autoParse) {
			this.body = body;
			if (autoParse)
				this.parse(body);
		}

		/**
		 * Returns true and replaces bodyMap when the body parses; any exception, including a
		 * missing or non-Integer code, is logged and yields false, leaving code, reason and
		 * bodyMap as they were.
		 */
		public boolean parse(String body) {
			try {
				Map<String, Object> bodyMap = Util.parseMap(body, "UTF-8");
				// "rspCode" is preferred; "recode" is read only when "rspCode" is absent, and it
				// is not removed from the map afterwards.
				code = (Integer) (bodyMap.containsKey("rspCode") ? bodyMap
						.get("rspCode") : bodyMap.get("recode"));
				bodyMap.remove("rspCode");

				if (code != 0) {
					reason = (String) bodyMap.get("reason");
					errorDisplayMessage = (String) bodyMap.get("errorDispMsg");
					bodyMap.remove("rspCode");
					bodyMap.remove("reason");
				} else {
					reason = "success";
					errorDisplayMessage = "no error";
				}

				// Not reached on a parse failure, so bodyMap then keeps its initial empty map.
				return setBody(bodyMap);
			} catch (Throwable e) {
				Log.w(TAG, "JsonApiRep generate map failed (exception: " + e + ") from apiStr: " + body);
				e.printStackTrace();
			}

			return false;
		}

		/**
		 * A null map keeps the current bodyMap; the return value is always true.
		 */
		protected boolean setBody(Map<String, Object> bodyMap) {
			if (null != bodyMap)
				this.bodyMap = bodyMap;
			return true;
		}

		public String describe() {
			return "{rspCode:" + code + ", reason:" + reason + ", errorDispMsg:" + errorDisplayMessage + ", body:"
					+ getBody() + "}";
		}

		public String getBody() {
			return body;
		}

		@Override
		public String toString() {
			return describe();
		}
	}

	private static final String TAG = HttpApiPool.class.getSimpleName();

	private volatile Handler handler = null;

	/**
	 * Shared base holding the raw JSON body string for requests and responses.
	 */
	public static abstract class ApiBase {
		public String body = "{}";
		protected boolean valid = false;
		/**
		 * Indexed by the int method codes used by ApiKey and sendRequest, so 0 is GET and 6 is
		 * INVALID.
		 */
		public static final String[] METHOD_NAMES = { "GET", "HEAD", "PUT", "DELETE", "POST", "OPTIONS", "INVALID" };

		public static class ApiKey {
			public int version = 0;
			public String uri = "";
			/**
			 * Defaults to 6, which sendRequest rejects with result 1000.
			 */
			public int method = 6;

			public ApiKey() {
			}

			public ApiKey(int version, String uri, int method) {
				this.version = version;
				this.uri = uri;
				this.method = method;
			}

			@Override
			public boolean equals(Object obj) {
				boolean same = false;
				if (null != obj && obj instanceof ApiBase.ApiKey) {
					ApiKey api = (ApiKey) obj;
					same = (api.version == version && api.method == method && uri.equals(api.uri));
				}
				return same;
			}

			@Override
			public int hashCode() {
				return version + method + uri.hashCode();
			}

			@Override
			public String toString() {
				return "{version:" + version + ",uri:" + uri + ",method:" + methodName(method) + "}";
			}
		}

		public static String methodName(final int method) {
			// Out-of-range codes are clamped: -2 gives "GET" and 9 gives "INVALID".
			return METHOD_NAMES[method <= 6 ? (method < 0 ? 0 : method) : 6];
		}

		/** return the deep copy of this json format body param */
		public JSONObject toJson() {
			// Builds a new JSONObject from body on every call; invalid JSON logs a warning and
			// returns an empty object.
			JSONObject jb = new JSONObject();
			try {
				jb = new JSONObject(body);
			} catch (JSONException e) {
				Log.w(TAG, "JsonApiReq parse json string failed... return empty json.");
				e.printStackTrace();

			}
			return jb;
		}
	}

	/**
	 * A ResponseHandler used to request a String from the body Wraps the body in
	 * a String and notice the listener.
	 */
	class ApiResponseHandler extends AsyncHttpResponseHandler {
		private HttpUriRequest request = null;
		private ApiRequest apiRequest = null;
		/**
		 * Set by sendRequest; the same instance is scheduled on and cancelled from the sequential
		 * task pool, so it must not be replaced once scheduled.
		 */
		Runnable timeoutTask = null;
		/**
		 * Assigned only after the client call returns, so onTimeout checks it for null before
		 * cancelling.
		 */
		RequestHandle requestHandle = null;
		ApiCallback callback = null;

		public ApiResponseHandler(HttpUriRequest request, ApiRequest apiRequest, ApiCallback callback) {
			super();
			this.request = request;
			this.apiRequest = apiRequest;
			this.callback = callback;
		}

		private void notifyResult(ApiResponse rep, int retCode) {
			callback.ApiReturned(this.apiRequest, rep, retCode);
		}

		private void notifyError() {
			callback.ApiReturned(this.apiRequest, null, 1004);
		}

		/**
		 * this is for timeout, only can be called in DefSeqTaskPool, won't compete
		 * for locking with onSuccess() and onFailure()
		 */
		public void onTimeout() {
			Log.v(TAG, "HttpApi timeout exec request: " + request);

			// Cancels the in-flight call only while it is still running, then counts the failure
			// and reports 1001.
			if (null != requestHandle && !requestHandle.isFinished() && !requestHandle.isCancelled()) {
				requestHandle.cancel(true);
			}
			switchServer();
			if (null != callback) {
				callback.ApiReturned(apiRequest, null, 1001);
			}

		}

		// counts a failure and moves on to the next server after every 10 failures
		public void switchServer() {
			// Uses the pool's fields, so every handler adds to one count: with 3 servers and
			// serverIndex 2, the tenth failure resets the count and wraps serverIndex to 0.
			failureCount++;
			if (failureCount >= 10) {
				failureCount = 0;
				int frontIndex = serverIndex;
				serverIndex = (++serverIndex) % serverUris.length;
				Log.i(TAG, "Switching HttpApiServer from: " + serverUris[frontIndex] + "to: "
						+ serverUris[serverIndex]);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable exception) {
			// A false return is taken to mean the timeout already ran, so nothing is reported
			// again.
			if (TaskPool.DefSeqTaskPool().CancelTask(timeoutTask)) { // won't compete with onTimeout() for locking
				Log.v(TAG, "HttpApi failed exec request: { statusCode:" + statusCode + ", exception:" + exception
						+ ", request: " + request + "}");
				switchServer();
				if (null != callback) {
					callback.ApiReturned(apiRequest, null, 1000);
				}
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (TaskPool.DefSeqTaskPool().CancelTask(timeoutTask)) { // won't compete with onTimeout() for locking
				if (responseBody == null) responseBody = new byte[0]; // a success with no content
				Log.v(TAG, "HttpApi complete request with ret:" + "{ request: " + request + ", header:"
						+ Arrays.toString(headers) + ", body:" + new String(responseBody) + "}");

				// common return code
				ApiResponse rspBody = null;
				int retCode = 0;

				// Only a 200 response is decoded as UTF-8 into an ApiResponse; any other status
				// becomes the result code with a null response.
				if (statusCode == 200) {
					String body = null;
					for (Header header : headers) {
						if (header.getName().equals("Content-Type")) {
							String contentType = header.getValue();
						} else if (header.getName().equals("Content-Length")) {
							String contentLength = header.getValue();
						}
					}
					try {
						body = new String(responseBody, "UTF-8");
						rspBody = new ApiResponse(body);
					} catch (IOException e) {
						Log.w(TAG, "HttpApi parse result to string failed: " + e);
						if (callback != null)
							TaskPool.DefTaskPool().PushTask(() -> notifyError());
					}
				} else {
					retCode = statusCode;
				}

				// The callback runs on the default task pool, not on the HTTP client's thread.
				if (callback != null) {
					final ApiResponse fRspBody = rspBody;
					final int fRetCode = retCode;
					TaskPool.DefTaskPool().PushTask(() -> notifyResult(fRspBody, fRetCode));
				}
			}
		}
	}

	/**
	 * Counts timeouts and failures since the last server switch; switchServer resets it at 10.
	 */
	private int failureCount = 0;
	private String[] serverUris = null;
	private int serverIndex = 0;

	private AsyncHttpClient httpClient = null;

	/**
	 * getHttpClient runs first and starts the looper thread; serverUris needs at least one entry
	 * because index 0 is read for the log.
	 */
	public HttpApiPool(String[] serverUris) {
		getHttpClient();

		if(serverUris == null)
			throw new IllegalArgumentException("HttpApiPool must init with valid server uris: " + serverUris);
		// The pool keeps its own copy, so later changes to the caller's array have no effect.
		this.serverUris = serverUris.clone();
		this.serverIndex = 0;
		Log.i(TAG, "HttpApiPool's current Server uri is: " + this.serverUris[serverIndex]);
	}

	public boolean submit(ApiBase.ApiKey apiKey, Map<String, Object> params, ApiCallback callback) {
		return this.submit(new ApiRequest(apiKey, params), callback);
	}
	
	/**
	 * Returns whether the default task pool accepted the task; all failures after that are
	 * reported only through the callback. The task blocks its pool thread, polling every 500 ms,
	 * until the looper thread has created handler.
	 */
	public boolean submit(final ApiRequest apiRequest, final ApiCallback callback) {

		return TaskPool.DefTaskPool().PushTask(() -> {
			String url = null;
			try {
				url = apiRequest.buildUrl();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				if (callback != null)
					callback.ApiReturned(apiRequest, null, 1000);
				return;
			}

			// serverIndex is read when the task runs, so a switch between submit and this line
			// sends to the new server.
			url = serverUris[serverIndex] + '/' + url;
			
			HttpPost post = new HttpPost(url);
			HttpEntity entity = null;

			try {
				entity = new StringEntity(apiRequest.getParams(), "UTF-8");
				Log.d(TAG, "Setting entity with size: " + apiRequest.getParams().getBytes().length);
			} catch (java.nio.charset.UnsupportedCharsetException e) {
				Log.w(TAG, "HttpApiPool new StringEntity failed...");
				e.printStackTrace();
				if (callback != null)
					callback.ApiReturned(apiRequest, null, 1000);
				return;
			}

			post.setEntity(entity);
			post.setHeader("Content-Type", "application/json; charset=UTF-8");

			Log.v(TAG, "HttpApi start to process request: { " + apiRequest.getMethod() + " " + post.getURI() + " "
					+ post.getProtocolVersion() + "\n" + Arrays.toString(post.getAllHeaders()) + "}" + ", api: "
					+ apiRequest.describe());

			// handler is created by runLooper() on its own thread, which may not have
			// finished yet when the first request arrives
			while (handler == null) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Log.w(TAG, "Waiting for HttpApiPool to init succ...");
					e.printStackTrace();
				}
			}

			final HttpEntity fEntity = entity;
			// Moves the actual send onto the looper thread so each client call is started from
			// that thread.
			handler.post(() -> sendRequest(post, apiRequest, callback, fEntity));
		});
	}

	/**
	 * Runs on the looper thread. Starts the call for the request's method, then schedules
	 * timeoutTask after timeoutMillis; the unsupported-method path returns before scheduling, so
	 * no timeout fires for it.
	 */
	private void sendRequest(HttpPost request, ApiRequest apiReq, ApiCallback callback, HttpEntity entity) {
		ApiResponseHandler responseHandler = new ApiResponseHandler(request, apiReq, callback);
		responseHandler.timeoutTask = () -> {
			responseHandler.onTimeout();
		};
		// PUT and POST send the JSON entity with the POST's Content-Type header; GET and DELETE
		// send no entity because buildUrl already put the params in the query string.
		switch (apiReq.apiKey.method) {
		case 2: // PUT
			responseHandler.requestHandle = this.getHttpClient().put(null, request.getURI().toString(),
					request.getAllHeaders(), entity, request.getFirstHeader("Content-Type")
							.getValue(),
					responseHandler);
			break;
		case 4: // POST
			responseHandler.requestHandle = this.getHttpClient().post(null, request.getURI().toString(),
					request.getAllHeaders(), entity, request.getFirstHeader("Content-Type")
							.getValue(),
					responseHandler);
			break;
		case 3: // DELETE
			responseHandler.requestHandle = this.getHttpClient().delete(null, request.getURI().toString(),
					request.getAllHeaders(), null, responseHandler);
			break;
		case 0: // GET
			responseHandler.requestHandle = this.getHttpClient().get(null, request.getURI().toString(),
					request.getAllHeaders(), null, responseHandler);
			break;
		// HEAD, OPTIONS, INVALID and any other code end here with result 1000.
		default:
			Log.w(TAG, "Unsupported method getted: " + apiReq);
			if (null != callback)
				callback.ApiReturned(apiReq, null, 1000);
			return;
		}

		// sending timeout-task to pool means register to auto execute "onTimeout()"
		// after a duration if failure request not canceled from it
		TaskPool.DefSeqTaskPool().PushTask(responseHandler.timeoutTask, apiReq.timeoutMillis);
	}

	/**
	 * Double-checked under this lock so the client is created and the looper thread started at
	 * most once per pool.
	 */
	private AsyncHttpClient getHttpClient() {
		if (httpClient == null) {
			synchronized (this) {
				if (httpClient == null) {
					httpClient = new AsyncHttpClient();
					new Thread(this::runLooper, "HttpApiPool's handler: " + Arrays.toString(this.serverUris)).start();
				}
			}
		}
		return httpClient;
	}

	/**
	 * Creates the handler that submit waits for, on this thread's own Looper.
	 */
	private void runLooper() {
		Looper.prepare();
		handler = new Handler();

		// wait for messages
		while (true) {
			try {
				// Restarting loop() after a thrown exception keeps the handler thread serving
				// later posts.
				Looper.loop();
			} catch (Throwable e) {
				Log.e(TAG, "HttpApiPool looper-handler execute failed with exception(" + e.getClass() + "): " + e.getLocalizedMessage());
			}
		}
	}
}
