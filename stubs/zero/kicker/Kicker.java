// Stand-in for the runtime's kicker service: the host sets the receiver that a kick reaches.
package zero.kicker;

import java.util.Map;
import java.util.function.Predicate;

public class Kicker {
	public static Predicate<Map<String, String>> receiver;

	public static boolean kick(Map<String, String> kickData) {
		return (receiver != null) && receiver.test(kickData);
	}
}
