/*
 * Opens a WebSocket client that greets the server on connect and forwards traffic to the bgclient2
 * in pvc, which must be set before messages or a close arrive.
 */
package com.ralleZa.twstock;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

//クライアントとしてのエンドポイント
class QQClientEndpoint extends WebSocketClient {

	public bgclient2 pvc;

	public QQClientEndpoint(URI serverUri, Draft draft) {
		super(serverUri, draft);
	}

	public QQClientEndpoint(URI serverURI) {
		super(serverURI);
	}

	public QQClientEndpoint(URI serverUri, Map<String, String> httpHeaders) {
		super(serverUri, httpHeaders);
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		send("Hello, it is me. Mario :)");
		System.out.println("opened connection");
	}

	@Override
	public void onMessage(String message) {
		try {
			System.out.println("received: " + message);
			// One frame may hold several newline-separated messages; each nonempty line goes to
			// pvc on its own, and errors are only printed.
			String[] strs = message.split("\n");
			for (String ist : strs) {
				if (ist.length() > 0)
					pvc.ws_onMessage(ist);
			}
		} catch (Exception e) {
			System.out.println("QQClientEndpoint_onMessage_" + e.getLocalizedMessage());
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		System.out.println("Connection closed by " + (remote ? "remote peer" : "us") + " Code: " + code + " Reason: " + reason);
		// The close is passed on after logging, while errors from onError go only to the stack
		// trace.
		pvc.ws_onClose(code, reason, remote);
	}

	@Override
	public void onError(Exception ex) {
		ex.printStackTrace();
	}

	/**
	 * Standalone entry point that connects to a local test server.
	 */
	public static void main(String[] args) throws URISyntaxException {
		new QQClientEndpoint(new URI("ws://localhost:8887")).connect();
	}

}
