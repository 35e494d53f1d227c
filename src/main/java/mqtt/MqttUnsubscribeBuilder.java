/*
 * Collects topic strings, each turned into a d_2 by d_2.h0, and builds a MqttUnsubscribe from
 * them. The self-typed generic parameter lets chained calls return the concrete subclass through
 * self(). build first checks, through e_2.k, that at least one filter was added. CallbackBuilder's
 * a() builds the message and returns whatever its callback produces from it.
 */
package mqtt;

import e5.c_2;

import java.util.function.Function;

import p4.e_2;

import q4.k_2;
import q4.l_2;

import t2.d_2;

/**
 * Builder komunikatu MQTT UNSUBSCRIBE.
 */
public abstract class MqttUnsubscribeBuilder<B extends MqttUnsubscribeBuilder<B>> {

	private final l_2.b_2<d_2> topicFilters =
		k_2.v();

	MqttUnsubscribeBuilder() {
	}

	private void validateTopicFilters() {
		e_2.k(
			topicFilters.f() > 0,
			"At least one topic filter must be added."
		);
	}

	public B addTopicFilter(String topic) {
		topicFilters.a(d_2.h0(topic));
		return self();
	}

	/**
	 * Alias that behaves exactly like addTopicFilter.
	 */
	public B topicFilter(String topic) {
		return addTopicFilter(topic);
	}

	public MqttUnsubscribe build() {
		validateTopicFilters();
		// The collected filters stay in this builder after build, so a later build still includes
		// them.
		return MqttUnsubscribe.of(topicFilters.c());
	}

	/**
	 * Builder przekazujący zbudowany komunikat do podanej funkcji.
	 */
	public static class CallbackBuilder<P> extends MqttUnsubscribeBuilder<CallbackBuilder<P>>
		implements e5.b_2<P>, c_2<P> {

		private final Function<? super MqttUnsubscribe, P> callback;

		public CallbackBuilder(
			Function<? super MqttUnsubscribe, P> callback
		) {
			this.callback = callback;
		}

		@Override
		public P a() {
			return callback.apply(build());
		}

		@Override
		CallbackBuilder<P> self() {
			return this;
		}

	}

	abstract B self();

}
