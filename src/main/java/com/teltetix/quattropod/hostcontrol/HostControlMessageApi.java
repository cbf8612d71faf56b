/*
 * Speaks a JSON-RPC protocol with a device over an EzCast MessageApi connection, sending requests
 * and turning the device's messages into listener callbacks. Each outgoing request takes the next
 * currentRPCId and is recorded in waitResponseMap. An incoming message with a "method" is resolved
 * through functionTable; one without is matched by id against waitResponseMap and removed.
 * initMessageApi must run first: it builds the table, connects, and starts a looper thread that
 * posts a heartbeat about every second. Once the set-device-description reply carries a key, later
 * traffic is AES-encrypted, and release tears down the connection, listener and heartbeat thread.
 */
package com.teltetix.quattropod.hostcontrol;

import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MessageApi;
import com.teltetix.androidkit.ezcast.MessageApiBuilder;
import com.teltetix.quattropod.state.StateGateway;
import com.teltetix.util.EncryptUtil;
import com.teltetix.utils.Utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import static com.teltetix.quattropod.hostcontrol.HostControlRPCMethod.RPCMethodID.*;

public class HostControlMessageApi {
	/**
	 * Delay in milliseconds before the first heartbeat in LooperThread.run and before each re-post
	 * in sendHeartbeat.
	 */
	private static final int HEARTBEAT_PERIOD = 1000;
	/**
	 * Command code handed to MessageApi.sendJSONRPC; mEncryptType moves from this code to
	 * COMMAND_JSONRPC_ENCRYPT when the device supplies a key.
	 */
	private static final int COMMAND_JSONRPC = 6;
	private static final int COMMAND_JSONRPC_ENCRYPT = 7;
	/**
	 * Used only to decrypt the "key" field of the set-device-description reply into mRealKey.
	 */
	private static final String mPredefinedKey = "YOUR_16_BYTE_KEY";
	/**
	 * Reported to the device as the host_control capability version in set_device_description.
	 */
	private static int hostControlApVer = 2;
	private MessageApi msgApi = null;
	private HostControlMessageListener hostControlMessageListener;
	/**
	 * Command code used for most outgoing messages; only handleSetDeviceDescriptionResponse
	 * changes it.
	 */
	private int mEncryptType = COMMAND_JSONRPC;
	/**
	 * Overwritten by parseMessageString from the second colon field of each received message; only
	 * the value 3, together with a non-empty mRealKey, makes incoming payloads get decrypted.
	 * Being static, it is shared by all instances.
	 */
	private static int jsonRPCVer = 2;
	private static String jsonRPCVerStr = "2.0"; 
	/**
	 * Next id for outgoing requests, also stamped into the envelopes handed out for guest
	 * requests; each user increments it so ids are not reused.
	 */
	private int currentRPCId = 0;
	/**
	 * Static, so a key obtained by one instance stays in effect for every instance and after
	 * release.
	 */
	private static String mRealKey = "";
	/**
	 * Ids of our requests still awaiting a reply, with the method each belongs to.
	 */
	private HashMap<Integer, HostControlRPCMethod.RPCMethodID> waitResponseMap = new HashMap<Integer, HostControlRPCMethod.RPCMethodID>();
	private HashMap<String, HostControlRPCMethod.RPCMethodID> functionTable = null;
	private HeartbeatRunnable heartbeatRunnable = new HeartbeatRunnable();
	
	/**
	 * May be null; the message handlers check for null before each callback, the
	 * connection-manager callbacks in initMessageApi do not.
	 */
	public void setHostControlMessageListener(HostControlMessageListener hostControlMessageListener) {
		this.hostControlMessageListener = hostControlMessageListener;
	}
	
	public interface HostControlMessageListener {
		void disconnectFromDongle(int reason, String message);

		void onServiceGet(JSONObject result);

		void onAssignRole(StateGateway.Role role);

		void onFwVersionGet(int version);

		void onWaitRequestStreamResponse(String result);

		void onWaitRequestStream(int splitNumber, int position);

		void onWaitRequestStreamAnswered(String result);

		void onRequestStreamFullScreen(String result);

		void onGuestRequest(String hostname, String ip, StampedEnvelope stampedEnvelope);

		void onGuestRequestFullScreen(String hostname, String ip, BaseStampedEnvelope stampedEnvelope);

		void onRequestStreamFullScreenAnswered(String result);

		void onConnectionError(Exception e);

		void onCancelRequestStreamSend();

		void onCancelRequestStreamReceived();
	}

	/**
	 * Builds the table before connecting so messages arriving right after connect can be resolved;
	 * the heartbeat thread starts only after connect has been called.
	 */
	public void initMessageApi(final DeviceInfo deviceInfo){
		initTable();
		this.deviceInfo = deviceInfo;
		msgApi = new MessageApiBuilder(EzCastSdk.getSharedSdk(), deviceInfo)
				.setConnectionManager(new MessageApi.ConnectionManager(){
					public void onDisconnect(MessageApi api) {
						// Reason 0 is used for connection-level disconnects, the same code
						// sendHeartbeat uses when the device is unreachable.
						hostControlMessageListener.disconnectFromDongle(0, "HostControl Disconnected");
					}
					public void onConnectionFailed(Api api, Exception e)
					{
						hostControlMessageListener.onConnectionError(e);
					}
				})
				.setMessageListener(new MessageApi.MessageListener() {
					public void onReceiveMessage(MessageApi msg, String message){
						// Messages without the "JSONRPC" prefix are ignored. Example:
						// "JSONRPC:2:{...}" gives version 2 and payload "{...}".
						if(message.startsWith("JSONRPC")){							
							String jsonString = parseMessageString(message);
							try {
								if(jsonRPCVer == 3 && !mRealKey.isEmpty())
									jsonString = EncryptUtil.DecryptAES(jsonString, mRealKey, "AES/CBC/PKCS5Padding");
								// A payload that fails to parse is only logged and the message is
								// dropped.
								JSONObject jsonobject = new JSONObject(jsonString);
								handleReceiveJSON(jsonobject);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				})
				.build();
		msgApi.connect();	
		networkThread = new LooperThread();
		networkThread.start();
	}
	
	private void initTable()
	{
		// Keys are the method names the device sends; a name absent here makes getMethodID return
		// null and the message is dropped.
		functionTable = new HashMap<String, HostControlRPCMethod.RPCMethodID>();
		functionTable.put("common.assign_role", RPC_METHOD_ASSIGN_ROLE);
		functionTable.put("common.get_device_description", RPC_METHOD_GET_DEVICE_DESCROPTION);
		functionTable.put("common.set_device_description", RPC_METHOD_SET_DEVICE_DESCROPTION);
		functionTable.put("common.get_service", RPC_METHOD_GET_SERVICE);
		functionTable.put("common.disconnect", RPC_METHOD_DISCONNECT);
		functionTable.put("common.ask_request_stream", RPC_METHOD_ASK_REQUEST_STREAM);
		functionTable.put("common.cancel_request_stream", RPC_METHOD_CANCEL_REQUEST_STREAM);
		functionTable.put("common.answer_request_stream", RPC_METHOD_ANSWER_REQUEST_STREAM);
		functionTable.put("common.request_stream", RPC_METHOD_REQUEST_STREAM);
		functionTable.put("common.request_stream_fullscreen", RPC_METHOD_REQUEST_STREAM_FULLSCREEN);
		functionTable.put("common.ask_request_stream_fullscreen", RPC_METHOD_ASK_REQUEST_STREAM_FULLSCREEN);
		functionTable.put("common.answer_request_stream_fullscreen", RPC_METHOD_ANSWER_REQUEST_STREAM_FULLSCREEN);
		functionTable.put("common.disconnect_all", RPC_METHOD_DISCONNECT_ALL);
		functionTable.put("common.waiting_request_stream", RPC_METHOD_WAIT_REQUEST_STREAM);
		functionTable.put("common.audio_delay_up", RPC_METHOD_INCREASE_AUDIO_DELAY);
		functionTable.put("common.audio_delay_down", RPC_METHOD_DECREASE_AUDIO_DELAY);
		functionTable.put("common.get_ota_config", RPC_METHOD_GET_OTA_CONFIG);
	}
	/**
	 * ############################################################################################################################
	 * ##########
	 * ########## Finish sending and receiving callback.
	 * ##########
	 * ############################################################################################################################
	 */
	public void release()
	{
		// Clearing the listener first means the null-checked handlers stay silent while the
		// connection is torn down.
		hostControlMessageListener =  null;
		if(msgApi != null){
			msgApi.disconnect();
			msgApi = null;
		}
		releaseHeartBeat();
		// With deviceInfo null, a heartbeat that still runs skips its check and send.
		deviceInfo = null;
	}
	
	/**
	 * The code is passed to MessageApi unchanged, but the body is encrypted only when the code is
	 * COMMAND_JSONRPC_ENCRYPT and mRealKey is known.
	 */
	private void sendJSONRPC(int encrypt, JSONObject json)
	{
		if(json == null)
			return;
		
		String sendString = json.toString();
		if (encrypt == COMMAND_JSONRPC_ENCRYPT && !mRealKey.isEmpty())
			sendString = EncryptUtil.EncryptAES(sendString, mRealKey, "AES/CBC/PKCS5Padding");
		if(msgApi != null)
			msgApi.sendJSONRPC(encrypt, sendString);
	}

	/**
	 * Overload without a command code; sendSetDeviceDescription uses it because no key can exist
	 * before its reply.
	 */
	private void sendJSONRPC(JSONObject json) {
		if(msgApi == null || json == null)
			return;
		msgApi.sendJSONRPC(json.toString());
	}

	private void handleWaitRequestStream(JSONObject json) {
		try {
			JSONObject params = json.getJSONObject("params");
			// Both fields default to 1 when the device omits them.
			int splitNumber = params.optInt("splitnum", 1);
			int position = params.optInt("position", 1);
			if (hostControlMessageListener != null)
				hostControlMessageListener.onWaitRequestStream(splitNumber, position);
		} catch(JSONException e) {
			e.printStackTrace();
		}	
	}

	/**
	 * needResponse is false when the id is in waitResponseMap, which covers the device's reply to
	 * an answer we sent through StampedEnvelope; only a request from the device is acknowledged
	 * with result 0 and forwarded.
	 */
	private void handleAnswerRequesStream(JSONObject json, boolean needResponse) {
		if (!needResponse)
			return;
		try {
			JSONObject jsonParam = json.getJSONObject("params");
			String response = jsonParam.getString("result");
			JSONObject jsonInner = new JSONObject();
			jsonInner.put("jsonrpc", jsonRPCVerStr);
			jsonInner.put("result", 0);
			// The request's id is echoed so the device can match the acknowledgement.
			jsonInner.put("id", json.getInt("id")); 	
			sendJSONRPC(mEncryptType, jsonInner);
			
			if (hostControlMessageListener != null) {
				hostControlMessageListener.onWaitRequestStreamAnswered(response);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Answers "wait" at once and hands the listener a FullStampedEnvelope with the requester's IP
	 * and currentRPCId; the listener's later decision goes out through that envelope.
	 */
	private void handleAskRequestStreamFullScreen(JSONObject json) {
		try {
			JSONObject jsonObjectInner = json.getJSONObject("params");
			String hostname = jsonObjectInner.getString("hostname");
			String ipaddr = jsonObjectInner.getString("ip_address");
			JSONObject sendJson = new JSONObject();
			sendJson.put("jsonrpc", jsonRPCVerStr);
			sendJson.put("id", json.getInt("id"));	
			
			JSONObject result = new JSONObject();
			result.put("ip_address", ipaddr);
			result.put("result", "wait");
			
			if (hostControlMessageListener != null) {
				hostControlMessageListener.onGuestRequestFullScreen(hostname, ipaddr, new FullStampedEnvelope(ipaddr, currentRPCId));
			}
			// Incremented after the envelope takes the value, so the next outgoing request gets a
			// different id.
			currentRPCId++;
			
			sendJson.put("result", result);
			sendJSONRPC(mEncryptType, sendJson);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as the fullscreen variant, but with a StampedEnvelope, whose answer uses
	 * common.answer_request_stream.
	 */
	private void handleAskRequestStream(JSONObject json) {
		try {
			JSONObject jsonObjectInner = json.getJSONObject("params");
			String hostname = jsonObjectInner.getString("hostname");
			String ipaddr = jsonObjectInner.getString("ip_address");
			JSONObject sendJson = new JSONObject();
			sendJson.put("jsonrpc", jsonRPCVerStr);
			sendJson.put("id", json.getInt("id"));	
			
			JSONObject result = new JSONObject();
			result.put("ip_address", ipaddr);
			result.put("result", "wait");
			
			if (hostControlMessageListener != null) {
				hostControlMessageListener.onGuestRequest(hostname, ipaddr, new StampedEnvelope(ipaddr, currentRPCId));
			}
			
			currentRPCId++;
			
			sendJson.put("result", result);
			sendJSONRPC(mEncryptType, sendJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reply to sendRequestStreamFullScreen; the listener gets the string at result.result.
	 */
	private void handleRequestStreamResponseFullScreen(JSONObject json) {
		try {
			JSONObject jsonpack = json.getJSONObject("result");
			String response = jsonpack.getString("result");
			if (hostControlMessageListener != null) {
				hostControlMessageListener.onRequestStreamFullScreen(response);
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same needResponse rule and acknowledgement as handleAnswerRequesStream, for the fullscreen
	 * answer.
	 */
	private void handleAnswerRequesStreamFullScreen(JSONObject json, boolean needResponse) {
		if(!needResponse)
			return;
		try {
			JSONObject jsonParam = json.getJSONObject("params");
			String response = jsonParam.getString("result");
			JSONObject jsonInner = new JSONObject();
			jsonInner.put("jsonrpc", jsonRPCVerStr);
			jsonInner.put("result", 0);
			jsonInner.put("id", json.getInt("id")); 
			sendJSONRPC(mEncryptType, jsonInner);
			
			if (hostControlMessageListener != null) {
				hostControlMessageListener.onRequestStreamFullScreenAnswered(response);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	/**
	 * Acknowledges before telling the listener. "host" in any letter case gives HOST and every
	 * other value GUEST, e.g. "Host" → HOST, "viewer" → GUEST; a missing role field throws and the
	 * callback is skipped after the ack.
	 */
	private void handleAssignRole(JSONObject json) {
		try {
			JSONObject paramsJson = json.getJSONObject("params");
			int idJson = json.getInt("id");
			
			JSONObject sendJson = new JSONObject();
			sendJson.put("jsonrpc", jsonRPCVerStr);
			sendJson.put("result", 0);
			sendJson.put("id", idJson);
			sendJSONRPC(mEncryptType, sendJson);
			if (hostControlMessageListener != null) {
				StateGateway.Role role = StateGateway.Role.GUEST;
				if(paramsJson.getString("role").toLowerCase().equals("host"))
					role = StateGateway.Role.HOST;
				hostControlMessageListener.onAssignRole(role);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both reason and message are required; if either is missing the exception is logged and no
	 * callback fires.
	 */
	private void handleDisconnect(JSONObject json) {
		try {
			JSONObject jsonObjectInner = json.getJSONObject("params");
			int reason = jsonObjectInner.getInt("reason");
			String message = jsonObjectInner.getString("message");
			if (hostControlMessageListener != null) {
				hostControlMessageListener.disconnectFromDongle(reason, message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private DeviceInfo deviceInfo;
	/**
	 * Sent unencrypted through the plain overload. With version 2 the params are
	 * {"capability":{"host_control":{"version":2}},"hostname":""}, since getHostName returns an
	 * empty string.
	 */
	public void sendSetDeviceDescription(){
		JSONObject sendJson = new JSONObject();
		try {
			sendJson.put("jsonrpc", jsonRPCVerStr);
			sendJson.put("method", "common.set_device_description");
			String _jsonObject = String.format("{\"capability\": {\"host_control\": {\"version\": %d}},\"hostname\": \"%s\"}",getHostCtlApVer(),getHostName());
			JSONObject jsonObject = new JSONObject(_jsonObject);
			sendJson.put("params", jsonObject);
			sendJson.put("id", currentRPCId);
			// Registered before sending so a fast reply already finds its id.
			waitResponseMap.put(currentRPCId, RPC_METHOD_SET_DEVICE_DESCROPTION);
			sendJSONRPC(sendJson);
			currentRPCId++;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private String getHostName(){
		return "";
	}
	private int getHostCtlApVer(){
		return hostControlApVer;
	}
	/**
	 * Without a result object nothing changes. The firmware version defaults to 1 when
	 * host_control lacks it; a non-empty key is decrypted into mRealKey and turns encryption on,
	 * an absent key turns it off.
	 */
	private void handleSetDeviceDescriptionResponse(JSONObject json)
	{
		JSONObject jsonpack = json.optJSONObject("result");
		if(jsonpack != null)
		{
			JSONObject capabilityJson = jsonpack.optJSONObject("capability");
			if(capabilityJson != null) {
				JSONObject jsonHostControl = capabilityJson.optJSONObject("host_control");
				if(jsonHostControl != null && hostControlMessageListener != null)
					hostControlMessageListener.onFwVersionGet(jsonHostControl.optInt("version", 1));
			}
			
			String key = jsonpack.optString("key");
			if(!key.isEmpty()) {
				mRealKey = EncryptUtil.DecryptAES(key, mPredefinedKey, "AES/CBC/PKCS5Padding");
				mEncryptType = COMMAND_JSONRPC_ENCRYPT;
			}
			else
				mEncryptType = COMMAND_JSONRPC;
		}
	}
	
	/**
	 * The country comes from the default locale, e.g. "US".
	 */
	public void sendGetService(String role) {
		JSONObject sendJson = new JSONObject();
		try {
			sendJson.put("jsonrpc", jsonRPCVerStr);
			sendJson.put("method", "common.get_service");		
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("role", role);
			jsonObject.put("os", "android");
			jsonObject.put("country", Locale.getDefault().getCountry());
			jsonObject.put("language", Locale.getDefault());
			sendJson.put("params", jsonObject);
			sendJson.put("id", currentRPCId);
			waitResponseMap.put(currentRPCId, RPC_METHOD_GET_SERVICE);
			sendJSONRPC(mEncryptType, sendJson);
			currentRPCId++;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendGetService(StateGateway.Role role) {
		String roleStr = translateRole(role);
		sendGetService(roleStr);
	}
	
	/**
	 * A role other than HOST or GUEST yields an empty string.
	 */
	private String translateRole(StateGateway.Role role)
	{
		String str = "";
		switch (role)
		{
			case HOST:
				str = "host";
				break;
			case GUEST:
				str = "guest";
				break;
		}
		return str;
	}

	/**
	 * If the reply has no result object, the listener still gets called, with null.
	 */
	private void handleGetServiceResponse(JSONObject json) {
		JSONObject jsonpack = null;
		try {
			jsonpack = json.getJSONObject("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (hostControlMessageListener != null) {
			hostControlMessageListener.onServiceGet(jsonpack);
		}
	}
	
	/**
	 * The device's reply is routed to handleRequestStreamResponse through waitResponseMap.
	 */
	public void sendRequestStream() {
		JSONObject sendJson = new JSONObject();
		try {
			sendJson.put("jsonrpc", jsonRPCVerStr);
			sendJson.put("method", "common.request_stream");
			sendJson.put("id", currentRPCId);
			waitResponseMap.put(currentRPCId, RPC_METHOD_REQUEST_STREAM);
			sendJSONRPC(mEncryptType, sendJson);
			currentRPCId++;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendRequestStreamFullScreen() {
		JSONObject sendJson = new JSONObject();
		try {
			sendJson.put("jsonrpc", jsonRPCVerStr);
			sendJson.put("method", "common.request_stream_fullscreen");
			sendJson.put("id", currentRPCId);
			waitResponseMap.put(currentRPCId, RPC_METHOD_REQUEST_STREAM_FULLSCREEN);
			sendJSONRPC(mEncryptType, sendJson);
			currentRPCId++;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes the string at result.result, the non-fullscreen counterpart of
	 * handleRequestStreamResponseFullScreen.
	 */
	private void handleRequestStreamResponse(JSONObject json) {
		try {
			JSONObject jsonpack = json.getJSONObject("result");
			String response = jsonpack.getString("result");
			if (hostControlMessageListener != null) {
				hostControlMessageListener.onWaitRequestStreamResponse(response);
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the listener's decision on a guest request as common.answer_request_stream, reusing
	 * the id stamped when the request arrived and the guest's IP. The id goes into
	 * waitResponseMap, so the device's reply is routed to handleAnswerRequesStream and returns
	 * early there.
	 */
	public class StampedEnvelope extends BaseStampedEnvelope {
		
		public StampedEnvelope(String replyTo, int replyId) {
			super(replyTo, replyId);
		}

		protected void send(REPLY reply) {
			try {
				JSONObject sendJson = new JSONObject();
				sendJson.put("jsonrpc", jsonRPCVerStr);
				sendJson.put("id", replyId);
				sendJson.put("method", "common.answer_request_stream");
				JSONObject jsonparams = new JSONObject();
				jsonparams.put("result", convertEnumToString(reply));
				jsonparams.put("ip_address", replyTo);
				sendJson.put("params", jsonparams);
				waitResponseMap.put(replyId, RPC_METHOD_ANSWER_REQUEST_STREAM);				
				sendJSONRPC(mEncryptType, sendJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fullscreen counterpart of StampedEnvelope, answering with
	 * common.answer_request_stream_fullscreen.
	 */
	public class FullStampedEnvelope extends BaseStampedEnvelope {
		
		public FullStampedEnvelope(String replyTo, int replyId) {
			super(replyTo, replyId);
		}

		public void send(REPLY reply) {
			try {
				// replace FULLSCREEN to ALLOW to run proper logic
				if (reply.equals(REPLY.FULLSCREEN))
					reply = REPLY.ALLOW;
						
				JSONObject sendJson = new JSONObject();
				sendJson.put("jsonrpc", jsonRPCVerStr);
				sendJson.put("id", replyId);
				sendJson.put("method", "common.answer_request_stream_fullscreen");
				JSONObject jsonparams = new JSONObject();
				jsonparams.put("result", convertEnumToString(reply));
				jsonparams.put("ip_address", replyTo);
				sendJson.put("params", jsonparams);
				
				waitResponseMap.put(replyId, RPC_METHOD_ANSWER_REQUEST_STREAM_FULLSCREEN);			
				sendJSONRPC(mEncryptType, sendJson);	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The listener is told right after sending, without waiting for the device's reply; the id is
	 * already in the JSON, so incrementing before the send changes nothing.
	 */
	public void sendCancelRequestStream(){
		try {
			JSONObject sendJson = new JSONObject();
			sendJson.put("jsonrpc", jsonRPCVerStr);
			sendJson.put("method", "common.cancel_request_stream");
			sendJson.put("id", currentRPCId);
			waitResponseMap.put(currentRPCId, RPC_METHOD_CANCEL_REQUEST_STREAM);
			currentRPCId++;
			sendJSONRPC(mEncryptType, sendJson); 	
			if(hostControlMessageListener != null){
				hostControlMessageListener.onCancelRequestStreamSend();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When the device sends a cancel, this answers with a new cancel_request_stream request of our
	 * own rather than an ack. Its reply carries an id in waitResponseMap, so it arrives with
	 * isNeedResponse false and returns early, as does the reply to sendCancelRequestStream.
	 */
	private void handleSendCancelRequestStream(JSONObject json, boolean isNeedResponse){
		if(!isNeedResponse)
			return;
		try {
			JSONObject jsonInner = new JSONObject();
			jsonInner.put("jsonrpc", jsonRPCVerStr);
			jsonInner.put("method", "common.cancel_request_stream");
			jsonInner.put("id", currentRPCId); 	
			waitResponseMap.put(currentRPCId, RPC_METHOD_CANCEL_REQUEST_STREAM);
			sendJSONRPC(mEncryptType, jsonInner);
			currentRPCId++;
			
			if (hostControlMessageListener != null) {
				hostControlMessageListener.onCancelRequestStreamReceived();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply is routed through waitResponseMap to handleDisconnectAll, whose body is empty.
	 */
	public void sendDisconnectAll() {
		JSONObject sendJson = new JSONObject();
		try {
			sendJson.put("jsonrpc", jsonRPCVerStr);
			sendJson.put("method", "common.disconnect_all");
			sendJson.put("id", currentRPCId);
			waitResponseMap.put(currentRPCId, RPC_METHOD_DISCONNECT_ALL);
			sendJSONRPC(mEncryptType, sendJson);
			currentRPCId++;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void handleDisconnectAll(JSONObject json) {
		
	}
	
	/**
	 * Splits on every colon and rejoins fields from the third on, so colons inside the JSON
	 * survive. Example: "JSONRPC:3:{"a":1}" splits into four parts, giving version 3 and payload
	 * {"a":1}; fewer than three fields returns null.
	 */
	private static String parseMessageString(String receiveString) {
		String receiveJSON = null;

		String[] parameters = receiveString.split(":");
		if (parameters.length >= 3){	// Case of 'JSONRPC:x:string...'
			jsonRPCVer = Integer.valueOf(parameters[1]);
			receiveJSON = Utils.concatStringsWithSeparator(Arrays.asList(
					Arrays.copyOfRange(parameters, 2, parameters.length)), ":");
		}
		
		return receiveJSON;
	}

	/**
	 * isNeedResponse is computed before getMethodID, which removes the id for replies, so a reply
	 * to our own request sees false. A message without an id only logs the exception and keeps
	 * true.
	 */
	private void handleReceiveJSON(JSONObject json) {
		boolean isNeedResponse = true;
		try{
			if(waitResponseMap.containsKey(json.getInt("id")))
				isNeedResponse = false;
		} catch(JSONException e){
			e.printStackTrace();
		}
		HostControlRPCMethod.RPCMethodID methoddId = getMethodID(json);
		if(methoddId == null)
			return;
		switch(methoddId) {
		case RPC_METHOD_ASSIGN_ROLE:
			handleAssignRole(json);
			break;
		case RPC_METHOD_DISCONNECT:
			handleDisconnect(json);
			break;
		case RPC_METHOD_SET_DEVICE_DESCROPTION:
			handleSetDeviceDescriptionResponse(json);
			break;
		case RPC_METHOD_GET_SERVICE:
			handleGetServiceResponse(json);
			break;
		case RPC_METHOD_REQUEST_STREAM:
			handleRequestStreamResponse(json);
			break;
		case RPC_METHOD_ASK_REQUEST_STREAM:
			handleAskRequestStream(json);
			break;
		case RPC_METHOD_WAIT_REQUEST_STREAM:
			handleWaitRequestStream(json);
			break;
		case RPC_METHOD_ANSWER_REQUEST_STREAM:
			handleAnswerRequesStream(json, isNeedResponse);
			break;
		case RPC_METHOD_CANCEL_REQUEST_STREAM:
			handleSendCancelRequestStream(json, isNeedResponse);
			break;
		case RPC_METHOD_DISCONNECT_ALL:
			handleDisconnectAll(json);
			break;
		case RPC_METHOD_REQUEST_STREAM_FULLSCREEN:
			handleRequestStreamResponseFullScreen(json);
			break;
		case RPC_METHOD_ASK_REQUEST_STREAM_FULLSCREEN:
			handleAskRequestStreamFullScreen(json);
			break;
		case RPC_METHOD_ANSWER_REQUEST_STREAM_FULLSCREEN:
			handleAnswerRequesStreamFullScreen(json, isNeedResponse);
			break;
		// Table entries without a case, such as the device-description getter, the audio-delay
		// methods and the OTA config, end up here and are ignored.
		default:
			break;
		}
	}
	
	/**
	 * A message with "method" is treated as a request from the device and looked up by name; one
	 * without is treated as a reply and its pending entry is removed by id. Unknown names or ids
	 * give null.
	 */
	private HostControlRPCMethod.RPCMethodID getMethodID(JSONObject json){
		if(json.has("method")) {
			try {
				String methodname = json.getString("method");
				if(methodname != null) {
					return functionTable.get(methodname);
				}
			} catch (JSONException e) {
				if(hostControlMessageListener != null)
					e.printStackTrace();
			}
		} else {
			try {
				int id = json.getInt("id");
				if(waitResponseMap.containsKey(id)) {
					return waitResponseMap.remove(id);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Runs on the looper thread and checks reachability with a 15-second timeout before each beat.
	 * It re-posts itself only after a successful send, so an unreachable device or an IOException
	 * ends the heartbeat loop; unreachable also reports disconnect reason 0.
	 */
	private void sendHeartbeat() {
		try {
			if(deviceInfo != null) {
				if(deviceInfo.getIpAddress().isReachable(15000)) {
					JSONObject heartbeat = new JSONObject();
					heartbeat.put("jsonrpc", jsonRPCVerStr);
					heartbeat.put("method", "heartbeat");
					sendJSONRPC(mEncryptType, heartbeat);
					// The delay starts after the check and send, so the real interval is the
					// reachability time plus HEARTBEAT_PERIOD.
					if(getNetworkHandler() != null)
						getNetworkHandler().postDelayed(heartbeatRunnable, HEARTBEAT_PERIOD);
				} else {
					if(hostControlMessageListener != null)
						hostControlMessageListener.disconnectFromDongle(0, "SERVER UNREACHABLE..");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private LooperThread networkThread;
	/**
	 * getHandler blocks until the looper thread has created its handler.
	 */
	protected Handler getNetworkHandler(){
		return networkThread!=null ? networkThread.getHandler() : null;
	}
	/**
	 * Pending beats are removed before the looper quits, and the join waits up to 3 seconds for
	 * the thread to end. Since heartbeatRunnable becomes null, the heartbeat cannot be started
	 * again on this instance.
	 */
	public void releaseHeartBeat(){
		if(networkThread != null){
			getNetworkHandler().removeCallbacks(heartbeatRunnable);
			networkThread.stopLooper();
			try {
				networkThread.join(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			networkThread = null;
		}
		heartbeatRunnable = null;
	}
	/**
	 * Posted to the looper handler; each run schedules the next through sendHeartbeat.
	 */
	private class HeartbeatRunnable implements Runnable{
		public void run() {
			sendHeartbeat();
		}
	}
	/**
	 * Owns a Looper dedicated to the heartbeat, so the blocking reachability checks run off the
	 * caller's thread.
	 */
	private class LooperThread extends Thread{
		private Handler handler;
		private Looper myLooper;
		// Waits until run() has made the handler, so a release right after the start finds it.
		protected synchronized Handler getHandler(){
			while (handler == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					// An interrupt ends the wait, and the handler returned may still be null.
					break;
				}
			}
			return handler;
		}
		@Override
		public void run() {
			Looper.prepare();
			myLooper = Looper.myLooper();
			handler = new Handler();
			// The handler is already set here, so getNetworkHandler does not block.
			getNetworkHandler().postDelayed(heartbeatRunnable, HEARTBEAT_PERIOD);
			synchronized (this) {
				// Wakes callers blocked in getHandler.
				notifyAll();
			}
			Looper.loop();
		}
		/**
		 * Quitting lets Looper.loop return and run finish, which the join in releaseHeartBeat
		 * waits on; before run reaches Looper.prepare, myLooper is null and this does nothing.
		 */
		public void stopLooper() {
			if(myLooper != null)
				myLooper.quit();
		}
	}
}
