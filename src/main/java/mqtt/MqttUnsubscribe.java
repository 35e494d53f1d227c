/*
 * Immutable UNSUBSCRIBE message that wraps a g4.b_2 built from a list of topic filters and i_2.c.
 * It is created only through the package-private of(). Equality and hash code delegate entirely to
 * the wrapped object, while toString prints only the topic filters.
 */
package mqtt;

import q4.l_2;

import t2.d_2;
import t2.i_2;

/**
 * Komunikat MQTT UNSUBSCRIBE oparty na {@link g4.b_2}, przechowujący
 * listę filtrów tematów.
 */
public class MqttUnsubscribe implements e5.a_2 {

	private final g4.b_2 unsubscribe;

	private MqttUnsubscribe(
		g4.b_2 unsubscribe
	) {
		this.unsubscribe = unsubscribe;
	}

	private static g4.b_2 createUnsubscribe(
		l_2<d_2> topicFilters
	) {
		return new g4.b_2(topicFilters, i_2.c);
	}

	static MqttUnsubscribe of(
		l_2<d_2> topicFilters
	) {
		return new MqttUnsubscribe(
			createUnsubscribe(topicFilters)
		);
	}

	private String describeTopicFilters() {
		return "topicFilters=" + getTopicFilters();
	}

	public g4.b_2 getUnsubscribe() {
		return unsubscribe;
	}

	public l_2<d_2> getTopicFilters() {
		// Filters are read back from the wrapped object through j() rather than kept in a separate
		// field.
		return unsubscribe.j();
	}

	@Override
	public boolean equals(
		Object obj
	) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MqttUnsubscribe)) {
			return false;
		}
		MqttUnsubscribe other = (MqttUnsubscribe) obj;
		// Two messages are equal exactly when their wrapped g4.b_2 objects are equal.
		return unsubscribe.equals(other.unsubscribe);
	}

	@Override
	public int hashCode() {
		return unsubscribe.hashCode();
	}

	@Override
	public String toString() {
		return "MqttUnsubscribe{"
			+ describeTopicFilters()
			+ "}";
	}

}
