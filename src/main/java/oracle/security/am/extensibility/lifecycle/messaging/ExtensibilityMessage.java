package oracle.security.am.extensibility.lifecycle.messaging;

import java.io.Serializable;

/**
 * The envelope of a message between servers: the name of the server that sent it and the message.
 */
public class ExtensibilityMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sender;
    private Serializable message;

    public ExtensibilityMessage(String sender, Serializable message) {
        this.sender = sender;
        this.message = message;
    }

    public String getSender() {
        return this.sender;
    }

    public Serializable getMessage() {
        return this.message;
    }
}
