package app.settings;

import ecr.protocol.Channel2.ChannelType;
import ecr.protocol.EcrPacket;
import fiscal4.FiscalRecord;

/**
 * Placeholder record that is never ready; toMessage returns null (as the EmptyTelegram records).
 */
public class PlaceholderConfigF implements FiscalRecord
{
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public EcrPacket toMessage(ChannelType channelType) {
        return null;
    }
}
