/*
 * Factory that returns a new EncoderHandler on every get, taking the registry from the supplied
 * provider each time; a fresh instance per call fits the handler's per-channel state.
 */
package mqtt.codec;

import factory.InstanceFactory;
import provider.InstanceProvider;

public final class EncoderHandlerProvider implements InstanceFactory<EncoderHandler> {
  private final InstanceProvider<EncoderRegistry> registryProvider;

  public EncoderHandlerProvider(InstanceProvider<EncoderRegistry> registryProvider) {
    this.registryProvider = registryProvider;
  }

  public static EncoderHandlerProvider create(InstanceProvider<EncoderRegistry> registryProvider) {
    return new EncoderHandlerProvider(registryProvider);
  }

  public static EncoderHandler newEncoderHandler(EncoderRegistry encoderRegistry) {
    return new EncoderHandler(encoderRegistry);
  }

  @Override
  public EncoderHandler get() {
    return newEncoderHandler(registryProvider.get());
  }
}
