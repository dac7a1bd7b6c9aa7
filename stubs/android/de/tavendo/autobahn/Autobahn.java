// Stand-in for autobahn-android's Autobahn interface: the session and call callbacks.
package de.tavendo.autobahn;

public interface Autobahn {

	public interface SessionHandler {
		public void onOpen();

		public void onClose(int code, String reason);
	}

	public interface CallHandler {
		public void onResult(Object result);

		public void onError(String errorUri, String errorDesc);
	}
}
