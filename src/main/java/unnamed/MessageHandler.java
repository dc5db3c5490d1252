package unnamed;

/**
 * Receives the messages that a channel sends; handed in by the host.
 */
public interface MessageHandler {
   void handle(String message);
}
