/*
 * Binder interface listing the result and event callbacks, each taking one payload object;
 * WearableServiceProxy takes an instance as the first argument of every request it sends. Some
 * payloads reuse small generic parcelables: FlagParcelable serves both onFlagParcelable and
 * onOutputClosed, CountParcelable serves onInputClosed, and IndexParcelable serves
 * onConnectedNodesChanged. Each of those three carries a single int under SafeParcel field id 2.
 */
package app.wearable;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public interface WearableCallback extends IInterface {

    public void onDataItemResult(DataItemResult dataItemResult);

    public void onDeleteDataItemsResult(DeleteDataItemsResult deleteDataItemsResult);

    public void onCloseChannelResult(CloseChannelResult closeChannelResult);

    public void onMessageResult(MessageResult messageResult);

    public void onChannelOpenedResult(ChannelOpenedResult channelOpenedResult);

    public void onSendMessageResult(SendMessageResult sendMessageResult);

    public void onPutDataResult(PutDataResult putDataResult);

    public void onPeerConnectedResult(PeerConnectedResult peerConnectedResult);

    public void onAssetsLoaded(AssetsLoadedResult assetsLoadedResult);

    public void onNodeResult(NodeResult nodeResult);

    public void onChannelResult(ChannelResult channelResult);

    public void onStatusReceived(Status status);

    public void onLocalNode(LocalNodeEvent localNodeEvent);

    public void onCloudSyncOption(CloudSyncOption cloudSyncOption);

    public void onFlagParcelable(FlagParcelable flagParcelable);

    public void onAssetFd(AssetFdResult assetFdResult);

    public void onDataItemList(ContentFrameAdapter contentFrameAdapter);

    public void onAssetChanged(AssetChangedEvent assetChangedEvent);

    public void onDeleteDataItem(DeleteDataItemsEvent deleteDataItemsEvent);

    public void onPeerRemoved(ListItem listItem);

    public void onPeerAdded(PeerInfo peerEntity);

    public void onConnectedNodesChanged(IndexParcelable indexParcelable);

    public void onMessageSent(MessageSentResult messageSentResult);

    public void onNodesChanged(NodeListEvent nodeListEvent);

    public void onCapabilityChanged(CapabilityInfo capabilityInfo);

    /**
     * The payload is a raw DataHolder; DataHolderNotifier in this package closes such a holder
     * once it has been handled.
     */
    public void onDataItemsChanged(DataHolder dataHolder);

    public void onOutputClosed(FlagParcelable flagParcelable);

    /**
     * Typed as CountParcelable, so the only data received is its single int count.
     */
    public void onInputClosed(CountParcelable closeChannelEvent);

    public void onChannelClosed(ChannelClosedEvent closeChannelEvent);

    public void onChannelOpened(ChannelInfo channelInfo);
}
