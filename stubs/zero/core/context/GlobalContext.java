// Stand-in for the runtime's global context: one synchronized map of paths to values.
package zero.core.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GlobalContext {
	private static final Map<String, Object> _values = Collections.synchronizedMap(new HashMap<String, Object>());

	public static Object zget(String path) {
		return zget(path, null);
	}

	/**
	 * "path#key" reads entry key of the Map stored at path; a missing or null value gives the default.
	 */
	public static Object zget(String path, Object defaultValue) {
		int hash = path.indexOf('#');
		Object value = _values.get(hash < 0 ? path : path.substring(0, hash));
		if (hash >= 0) {
			value = (value instanceof Map) ? ((Map<?, ?>) value).get(path.substring(hash + 1)) : null;
		}
		return (value == null) ? defaultValue : value;
	}

	public static void zput(String path, Object value) {
		_values.put(path, value);
	}
}
