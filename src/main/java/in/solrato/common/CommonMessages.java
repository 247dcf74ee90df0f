package in.solrato.common;

import java.io.Serializable;
import java.util.List;

/**
 * The message list handed to the slideshow as the "messages" extra.
 */
public class CommonMessages implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<? extends CommonMessage> messages;

	public List<? extends CommonMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<? extends CommonMessage> messages) {
		this.messages = messages;
	}
}
