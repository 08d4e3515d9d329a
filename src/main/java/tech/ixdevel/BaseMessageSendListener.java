/*
 * Send-outcome callback for one outgoing message; the optional handler it carries makes the sender
 * assign a request id and register the handler for the reply.
 */
package tech.ixdevel;

import tech.ixdevel.event.BaseEventHandler;

public abstract class BaseMessageSendListener {
	private BaseEventHandler handler = null;

	public BaseEventHandler getHandler() {
		return handler;
	}

	/* constructor with handler */
	public BaseMessageSendListener(BaseEventHandler handler) {
		this.handler = handler;
	}

	public abstract void onFail(ELemonErrorCode errorCode);

	public abstract void onSendComplete();
}
