/*
 * Runs a small SIP call setup over a WebSocket and reports progress to a WebRTC delegate. open
 * connects with the "sip" subprotocol. The observer then sends an unauthenticated INVITE and keeps
 * the nonce from the first Unauthorized reply, and the delegate gets start code 0. After that the
 * caller sends the SDP offer with sendOfferMessage, which builds an INVITE carrying a digest
 * Authorization header. A 200 OK is answered with an ACK, and its SDP goes to the delegate. The
 * outgoing messages share the Call-ID, the parameter fields and the nonce. ACK and BYE copy Via,
 * From and To from the last message received.
 */
package org.bradarex.apprtc;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import jp.co.bravino.Util.LogUtil;

import org.json.JSONObject;

public class SipMessageHandler {

    private static final String TAG = SipMessageHandler.class.getSimpleName();
    /**
     * Delegate calls are made without null checks, so this field holds either a NullDelegate or
     * the delegate that was passed in.
     */
    private WebRTCMessageHandler.WebRTCMessageHandlerDelegate delegate = new WebRTCMessageHandler.NullDelegate();
    private WebRTCSipMessageParameter parameter = new WebRTCSipMessageParameter();

    private WebSocketConnection mWebSocketClient;
    private WebSocket.WebSocketConnectionObserver wsObserver;

    /**
     * The same CRLF is used to end each header line built here and to split incoming messages into
     * lines.
     */
    private static final String deliminater = "\r\n";

    private final String SIP_VERSION = "SIP/2.0";
    private final String SIP_PROTOCOL = "TCP";
    private final String LOCAL_ADDRESS = "0.0.0.0";
    private final String PORT = "5060";
    private final String REALM = "asterisk";

    /**
     * Empty until setCallId first runs. After that every request in the session reuses this value.
     */
    private String callId = "";
    private String lastReceiveMessage = "";
    /**
     * Set by the first Unauthorized response, so any later challenge is ignored and the first
     * nonce is kept.
     */
    private boolean didReceiveUnAuthorized = false;

    public SipMessageHandler(final WebRTCMessageHandler.WebRTCMessageHandlerDelegate delegate) {
        if (delegate == null) {
            this.delegate = new WebRTCMessageHandler.NullDelegate();
        } else {
            this.delegate = delegate;
        }
    }

    /**
     * Connection errors go to the delegate, but mWebSocketClient stays assigned. Everything after
     * the connection opens is driven by the WebSocketObserver callbacks.
     */
    public void open(final WebRTCSipMessageParameter parameter, boolean sendsOnce) {
        LogUtil.d(TAG,"");
        this.parameter = parameter;

        mWebSocketClient = new WebSocketConnection();
        wsObserver = new WebSocketObserver();

        String connectUrl = parameter.url;
        try {
			String[] protocol = {"sip"};
        	WebSocketOptions wso=new WebSocketOptions();
			mWebSocketClient.connect(new URI(connectUrl), protocol, wsObserver, wso);
		} catch (URISyntaxException e) {
			LogUtil.e(TAG,"Websocket Error "+e.getMessage());
	    	delegate.webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode.MessageSocketFailure,e.getMessage());
		} catch (WebSocketException e) {
			LogUtil.e(TAG,"Websocket Error "+e.getMessage());
	    	delegate.webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode.MessageSocketFailure,e.getMessage());
		}
        return;
    }

    /**
     * Sending the BYE and disconnecting are wrapped separately, so a failed send still
     * disconnects. Swapping in a NullDelegate stops any later onClose from reaching the caller.
     */
    public void close() {
        LogUtil.d(TAG,"");
        if (mWebSocketClient != null) {
            try {
                mWebSocketClient.sendTextMessage(stopMessage());
            } catch (Exception e) {}
            try {
                mWebSocketClient.disconnect();
            } catch (Exception e) {}
        }
        this.delegate = new WebRTCMessageHandler.NullDelegate();
        return;
    }

    /**
     * Meant to follow start code 0. Before the first Unauthorized reply the nonce is empty, and
     * the digest is computed over that empty nonce.
     */
    public void sendOfferMessage(String sdpString) {
        LogUtil.d(TAG,"");
        if(mWebSocketClient!=null) {
            mWebSocketClient.sendTextMessage(offerMessage(sdpString));
        }
    }

    /**
     * Sends an ACK with an empty body, whatever sdpString holds.
     */
    public void sendAnswerMessage(String sdpString) {
        LogUtil.d(TAG,"");
        if(mWebSocketClient!=null) {
            mWebSocketClient.sendTextMessage(answerMessage(sdpString));
        }
    }

    public void sendChangePeerQuality(int qualityClass) {
    }

    /********************************************************* Private Method */

    private String getUri(){
    	// With peerName "200" and sipUri "pbx", this gives "sip:200@pbx". The same string serves
    	// as the request target and as the digest uri.
    	return String.format("sip:%s@%s",parameter.peerName,parameter.sipUri);
    }

    private String setStartLine(String methodType){
    	return String.format("%s %s %s",methodType,getUri(),SIP_VERSION);
    }

    private String setVia(){
    	return String.format("Via: %s/%s %s:%s;branch=%s",SIP_VERSION,SIP_PROTOCOL,LOCAL_ADDRESS,PORT,setBranch());
    }

    private String setMaxForwards(){
    	return String.format("Max-Forwards: 70");
    }

    private String setFrom(){
    	// A new random tag is drawn on each call, with the letter "s" in front.
    	return String.format("From: \"%s\"<sip:%s@%s>;tag=s%s",parameter.localName,parameter.localName,parameter.sipUri,geTag());
    }

    private String setTo(){
    	return String.format("To: \"%s\"<sip:%s@%s>",parameter.peerName,parameter.peerName,parameter.sipUri);
    }

    private String setCallId(){
    	if (callId == null || callId.length()==0) {
            // "%07d" pads to at least seven digits. For example, 42 becomes "0000042", and larger
            // random values give up to nine digits.
            callId = String.format("%07d",getRand());
    	}
    	return String.format("Call-ID: %s@%s",callId,parameter.sipUri);
    }

    private String setBranch(){
    	return String.format("z9hG4bk-%07d-%07d",getRand(),getRand());
    }

    private String setCseq(int cseq,String methodType){
    	return String.format("CSeq: %d %s",cseq,methodType);
    }

    private String setContact(){
    	String contact = String.format("%s@%s",parameter.localName,parameter.sipUri);
    	return String.format("Contact: <sip:%s>",contact);
    }

    private String setContentType(){
    	return String.format("Content-Type: application/sdp");
    }

    private String setContentLength(int length){
    	return String.format("Content-Length: %d",length);
    }

    private String setAuthorization(String realm,String nonce,String uri,String algorithm) {
        String response = getAuthorizationCode(parameter.localName,parameter.authorizationCode,uri,nonce);
        // The header always names the REALM constant as the realm, matching the realm used inside
        // getAuthorizationCode.
        return String.format("Authorization: Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", response=\"%s\", algorithm=%s",parameter.localName,REALM,nonce,uri,response,algorithm);
    }

    private String setBlankLine(){
    	return String.format("%s",deliminater);
    }

    /**
     * The first INVITE has CSeq 1, no credentials and no body. The server's Unauthorized reply to
     * it supplies the nonce that offerMessage needs.
     */
    private String startMessage(){
    	String message = "";
    	message += setStartLine("INVITE");
    	message += setBlankLine();
    	message += setVia();
    	message += setBlankLine();
    	message += setMaxForwards();
    	message += setBlankLine();
    	message += setFrom();
    	message += setBlankLine();
    	message += setTo();
    	message += setBlankLine();
    	message += setCallId();
    	message += setBlankLine();
    	message += setCseq(1,"INVITE");
    	message += setBlankLine();
    	message += setContact();
    	message += setBlankLine();
    	message += setContentLength(0);
    	message += setBlankLine();
    	// The second CRLF leaves an empty line, which ends the header section.
    	message += setBlankLine();
    	return message;
    }

    public void sendOption(JSONObject jsonObj){
        LogUtil.d(TAG, "");
        if(mWebSocketClient!=null) {
            String option = optionMessage(jsonObj.toString());
            mWebSocketClient.sendTextMessage(option);
        }
    }

    private String stopMessage(){
    	String message = "";
    	message += setStartLine("BYE");
    	message += setBlankLine();
    	// Via, From and To come from lastReceiveMessage, so they carry the tags from the server's
    	// latest reply.
    	message += getVia(lastReceiveMessage);
    	message += setBlankLine();
    	message += getFrom(lastReceiveMessage);
    	message += setBlankLine();
    	message += getTo(lastReceiveMessage);
    	message += setBlankLine();
    	message += setCallId();
    	message += setBlankLine();
    	// One above the authenticated INVITE's CSeq 2: a request in the dialog takes the next number.
    	message += setCseq(3,"BYE");
    	message += setBlankLine();
    	message += setContentLength(0);
    	message += setBlankLine();
    	message += setBlankLine();
    	return message;
    }

    /**
     * The authenticated INVITE uses CSeq 2, and the answering ACK in answerMessage uses the same
     * number.
     */
    private String offerMessage(String sdp){
    	String message = "";
    	message += setStartLine("INVITE");
    	message += setBlankLine();
    	message += setVia();
    	message += setBlankLine();
    	message += setMaxForwards();
    	message += setBlankLine();
    	message += setFrom();
    	message += setBlankLine();
    	message += setTo();
    	message += setBlankLine();
    	message += setCallId();
    	message += setBlankLine();
    	message += setCseq(2,"INVITE");
    	message += setBlankLine();
    	message += setContact();
    	message += setBlankLine();
    	// The cast holds because open always installs a WebSocketObserver. The nonce is set when
    	// the first Unauthorized response arrives.
    	String nonce = ((WebSocketObserver)wsObserver).nonce;
    	String uri = getUri();
    	message += setAuthorization(REALM,nonce,uri, "MD5");
    	message += setBlankLine();
    	message += setContentType();
    	message += setBlankLine();
    	// Counts characters of the SDP string. The body itself is followed by two more CRLFs.
    	message += setContentLength(sdp.length());
    	message += setBlankLine();
    	message += setBlankLine();
    	message += sdp;
    	message += setBlankLine();
    	message += setBlankLine();
    	return message;
    }

    private String answerMessage(String sdp){
    	String message = "";
    	message += setStartLine("ACK");
    	message += setBlankLine();
    	message += getVia(lastReceiveMessage);
    	message += setBlankLine();
    	message += getFrom(lastReceiveMessage);
    	message += setBlankLine();
    	message += getTo(lastReceiveMessage);
    	message += setBlankLine();
    	message += setCallId();
    	message += setBlankLine();
    	message += setCseq(2,"ACK");
    	message += setBlankLine();
    	message += setContentLength(0);
    	message += setBlankLine();
    	message += setBlankLine();
    	return message;
    }

    private String optionMessage(String json){
    	return "";
    }

    /**
     * Computes a digest response as MD5(HA1 ":" nonce ":" HA2), with each hash written as
     * lowercase hex. HA1 hashes username:realm:password and HA2 hashes "INVITE:" plus the uri.
     */
    private String getAuthorizationCode(String username,String password,String uri,String nonce) {
    	String response = "";
    	try {
    		MessageDigest md5 = MessageDigest.getInstance("MD5");
        	String A1 = username+":"+REALM+":"+password;
        	String A2 = "INVITE:"+uri;
        	byte[] md1 = md5.digest(A1.getBytes());
        	String md1String = "";
            for(int i = 0; i < md1.length; i++){
            	byte c = md1[i];
            	// For a negative byte, %02x prints its unsigned value, so -1 gives "ff". Each of
            	// the 16 digest bytes gives two characters, 32 in all.
            	md1String +=  String.format("%02x", c);
            }
            byte[] md2 = md5.digest(A2.getBytes());
        	String md2String = "";
        	for(int i = 0; i < md2.length; i++){
            	byte c = md2[i];
            	md2String +=  String.format("%02x", c);
            }
            byte[] result = md5.digest((md1String+":"+nonce+":"+md2String).getBytes());
            response = "";
            for(int i = 0; i < result.length; i++){
            	byte c = result[i];
            	response +=  String.format("%02x", c);
            }
    	} catch (NoSuchAlgorithmException e) {
    		// If MD5 is unavailable, the method returns the empty string.
    		e.printStackTrace();
    	}
    	return response;
    }

    private String geTag(){
    	return String.format("%07d",getRand());
    }

    private int getRand(){
        SecureRandom rand = new SecureRandom();
        // The result lies between 0 and 999999998 inclusive.
        return rand.nextInt(999999999);
    }

    /**
     * Returns the first line that contains "Via: ", or "" when there is none. getFrom and getTo
     * work the same way with their own header names.
     */
    private String getVia(String message) {
    	String[] phrases = message.split(deliminater);
    	String via = "";
    	for (int i=0;i<phrases.length;i++) {
    		String phrase = phrases[i];
    		if (phrase.contains("Via: ")) {
    			via = phrase;
    			break;
    		}
    	}
    	return via;
    }

    private String getFrom(String message) {
    	String[] phrases = message.split(deliminater);
    	String from = "";
    	for (int i=0;i<phrases.length;i++) {
    		String phrase = phrases[i];
    		if (phrase.contains("From: ")) {
    			from = phrase;
    			break;
    		}
    	}
    	return from;
    }

    private String getTo(String message) {
    	String[] phrases = message.split(deliminater);
    	String to = "";
    	for (int i=0;i<phrases.length;i++) {
    		String phrase = phrases[i];
    		if (phrase.contains("To: ")) {
    			to = phrase;
    			break;
    		}
    	}
    	return to;
    }

    /**
     * For 'Digest realm="asterisk",nonce="ab12"' with prefix "nonce=" and suffix null, this
     * returns '"ab12"'. The result runs from just after the prefix to the end of the string.
     */
    private static String getSubString(String str, String prefix, String suffix) {
		int startIndex = 0;
		int endIndex = 0;

		if (str == null) {
		    return "";
		}
		if(prefix != null){
			startIndex = str.indexOf(prefix) + prefix.length();
		}
		endIndex = str.length();
		if(suffix != null){
			endIndex = str.indexOf(suffix);
		}
		return str.substring(startIndex, endIndex);
	}

    private class WebSocketObserver implements WebSocket.WebSocketConnectionObserver {
		protected String nonce = "";

		@Override
		public void onOpen() {
			LogUtil.i(TAG, "Websocket is Opened");
			// Sends the first, unauthenticated INVITE as soon as the socket opens.
			mWebSocketClient.sendTextMessage(startMessage());
		}

		@Override
		public void onClose(WebSocketCloseNotification code, String reason) {
			LogUtil.i(TAG, "Websocket is Closed :"+reason);
			// Clearing the client turns every later send method into a no-op.
			mWebSocketClient = null;
    		delegate.webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode.MessageSocketCLose, reason);
    	}

		@Override
		public void onTextMessage(String message) {
			// split drops trailing empty strings. A message made only of CRLFs, such as "\r\n",
			// gives an empty array, which is the case caught here.
			String[] phrases = message.split(deliminater);
			if (phrases.length < 1) {
				LogUtil.e(TAG, "Websocket failed to get methodType");
				delegate.webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode.MessageSocketGetMethodFailure,message);
				return;
			}
			String methodType = phrases[0];
			if (methodType == null) {
				LogUtil.e(TAG, "Websocket methodType is null");
				delegate.webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode.MessageSocketGetMethodFailure,message);
				return;
			} else {
				LogUtil.i(TAG, "Websocket methodType is "+methodType);
				// Every message is stored, including provisional ones, because later ACK and BYE
				// messages copy their headers from the latest one.
				lastReceiveMessage = message;
			}

			// Checked before the provisional-response filter. The status line of the challenge
			// contains "Unauthorized", so its own status code does not matter here.
			if (methodType.contains("Unauthorized")) {
				// 初回の認証要求のみnonceを保持し、初期化完了を知らせる
				if (didReceiveUnAuthorized) {
					return;
				}
				didReceiveUnAuthorized = true;
				this.nonce = getNonce(phrases);
				delegate.webRTCMessageHandlerDidReceiveStartCode(0);
				return;
			}
			// Provisional responses (100 Trying, 180 Ringing, 183 Session Progress) come before the
			// final one and need no action.
			if (methodType.startsWith(SIP_VERSION + " 1")){
				return;
			}
			// The ACK goes out before the delegate receives the answer SDP.
			if (methodType.contains("200 OK")) {
				String sdp = getSdp(phrases);
				if(mWebSocketClient!=null) {
					mWebSocketClient.sendTextMessage(answerMessage(""));
				}
				delegate.webRTCMessageHandlerDidReceiveAnswer(sdp);
				return;
			}
			// Any status or request line not handled above is reported as an invalid method.
			switch (methodType) {
				default:
					LogUtil.e(TAG, "Websocket "+methodType+" is not allocated!");
					delegate.webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode.MessageSocketInvalidMethod,message);
					break;
			}
		}

		@Override
		public void onRawTextMessage(byte[] payload) {
		}

		@Override
		public void onBinaryMessage(byte[] payload) {
		}

		/**
		 * Rebuilds the body from the first line starting with "v=" up to the last line, ending
		 * each line with CRLF. Returns "" when there is no such line.
		 */
		private String getSdp(String[] phrases) {
			int sdpIndex = -1;
			for (int i=0;i<phrases.length;i++) {
				String phrase = phrases[i];
				if (phrase.startsWith("v=")){
					sdpIndex = i;
					break;
				}
			}
			String sdp = "";
			if (sdpIndex < 0) {
				return sdp;
			}
			for (int i=sdpIndex;i<phrases.length;i++) {
				String phrase = phrases[i];
				sdp += phrase;
				sdp += deliminater;
			}
			return sdp;
		}

		private String getNonce(String[] phrases) {
			String authenticate = "";
			for (int i=0;i<phrases.length;i++) {
				String phrase = phrases[i];
				if (phrase.contains("Authenticate")){
					authenticate = phrase;
					break;
				}
			}
			// The text after "nonce=" to the end of the Authenticate line is kept, with all double
			// quotes removed. For example, 'nonce="ab12"' gives ab12.
			return getSubString(authenticate,"nonce=",null).replace("\"","");
		}
    }

    /**
     * Adds the SIP domain to the connection parameters. This domain appears in every SIP URI built
     * above.
     */
    public static class WebRTCSipMessageParameter extends WebRTCMessageHandler.WebRTCMessageParameter {
        String sipUri;

        public WebRTCSipMessageParameter() {
            sipUri = "";
        }

        public WebRTCSipMessageParameter(String sipUri, String url, String localName, String authorizationCode, String peerName) {
            this.sipUri = sipUri;
            this.url = url;
            this.localName = localName;
            this.authorizationCode = authorizationCode;
            this.peerName = peerName;
        }
    }
}
