/*
 * Factory that returns a new ping-request encoder on each get or create call; the factory itself
 * is a lazily initialized singleton in a holder class.
 */
package mqtt.codec;

import factory.InstanceFactory;

public final class PingReqEncoderProvider implements InstanceFactory<PingReqEncoder> {
  @Override
  public PingReqEncoder get() {
    return create();
  }

  public static PingReqEncoderProvider getInstance() {
    return SingletonHolder.INSTANCE;
  }

  public static PingReqEncoder create() {
    return new PingReqEncoder();
  }

  private static final class SingletonHolder {
    private static final PingReqEncoderProvider INSTANCE = new PingReqEncoderProvider();
  }
}
