/*
 * A serializable class that declares no fields or methods.
 */
package app.conference.chat;

import java.io.Serializable;

public class ChatQueue implements Serializable {
}
