package unnamed;

import java.util.HashMap;

/**
 * A message's data, keys and values both strings.
 */
public final class StringMap extends HashMap<String, String> {
}
