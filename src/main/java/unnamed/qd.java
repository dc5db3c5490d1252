package unnamed;

/**
 * Receives the messages that a channel sends; handed in by the host.
 */
public interface qd {
   void h(String message);
}
