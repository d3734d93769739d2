/*
 * Wraps a channel result as a ChannelResultValue, mapping its numeric code through
 * ChannelUtils.fromCode, and passes that value to the inherited setResult.
 */
package app.wearable;

public final class ChannelResultAdapter extends ResultAdapter {

    public ChannelResultAdapter(p3.d_2 holder) {super(holder);}

    @Override
    public final void onChannelResult(ChannelResult channelResult) {
        ChannelResultValue value = new ChannelResultValue(ChannelUtils.fromCode(channelResult.code), channelResult.channel);
        setResult(value);
    }

}
