/*
 * Collects the common network and app-context fields that custom report events share, and turns
 * them into a flat map for reporting or into a Parcel for passing between processes. The
 * constructor snapshots recent foreground/background history, network infos, link properties and
 * binder-death events from their monitors, so each instance reflects the moment it was built. The
 * current network type and the connectivity flags are filled in only when attachCurrentNetworkInfo
 * or a setter is called. toMap puts each non-null scalar under its key and nests the context
 * snapshots, built by getBaseContext, under base_context. writeToParcel and readFromParcel must
 * keep the same field order, because Parcel data is read back by position.
 */
package com.netease.nimlib.apm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.nimlib.NimCache;
import com.netease.nimlib.apm.b.ForegroundHistoryFormatter;
import com.netease.nimlib.app.AppForegroundWatcherCompat;
import com.netease.nimlib.app.a.ForegroundRecord;
import com.netease.nimlib.ipc.b.BinderDeadRecorder;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.network.LinkPropertiesMonitor;
import com.netease.nimlib.network.NetworkInfoMonitor;
import com.netease.nimlib.network.NetworkStatus;
import com.netease.nimlib.network.b.LinkProperties;
import com.netease.nimlib.network.b.NetworkInfo;
import com.netease.nimlib.o.BooleanUtil;
import com.netease.nimlib.o.CollectionUtil;
import com.netease.nimlib.o.NetworkUtil;
import com.netease.nimlib.o.StringUtil;
import com.netease.nimlib.report.d.AppContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义上报事件时，提供公共Extension扩展项
 */

public abstract class BaseEventExtension implements Parcelable, Serializable {
    /**
     * Top-level keys used by toMap. A field whose value is null is left out of the map rather than
     * written with a null value.
     */
    public static final String KEY_NET_TYPE = "net_type";
    public static final String KEY_NET_CONNECT = "net_connect";
    public static final String KEY_NET_VALIDATED = "net_validated";
    public static final String KEY_NET_INTERNET = "net_internet";
    public static final String KEY_DETECT_TASK_ID = "detect_task_id";
    public static final String KEY_BASE_CONTEXT = "base_context";

    /**
     * Keys inside the base_context object built by getBaseContext. Each entry is present only when
     * its snapshot list or array was non-null.
     */
    public static final String KEY_BASE_CONTEXT_FOREBACKGROUND = "forebackground";
    public static final String KEY_BASE_CONTEXT_FOREBACKGROUND_TIME = "time";
    public static final String KEY_BASE_CONTEXT_FOREBACKGROUND_FOREGROUND = "foreground";
    public static final String KEY_BASE_CONTEXT_NETWORK_INFOS = "network_infos";
    public static final String KEY_BASE_CONTEXT_LINK_PROPERTIES = "link_properties";
    public static final String KEY_BASE_CONTEXT_UI_BINDER_DEAD_EVENTS = "ui_binder_dead_events";
    public static final String KEY_BASE_CONTEXT_PUSH_BINDER_DEAD_EVENTS = "push_binder_dead_events";

    private static final String TAG = "BaseEventExtension";

    /**
     * Defaults to unknown, so toMap emits net_type unless it is set to null. The three Boolean
     * flags stay null, and are absent from toMap, until attachCurrentNetworkInfo or a setter
     * assigns them.
     */
    private NetType netType = NetType.STAT_NET_TYPE_UNKNOWN;
    private Boolean netConnect = null;
    private Boolean netCapabilityValidated = null;
    private Boolean netCapabilityInternet = null;
    private String detectTaskId = null;

    /**
     * Context snapshots are fixed by the constructor or replaced by readFromParcel, and nothing
     * here refreshes them afterwards.
     */
    private List<ForegroundRecord> contextRecentForebackgroundHistory;
    private List<NetworkInfo> contextNetworkInfos;
    private List<LinkProperties> recentLinkProperties;
    private JSONArray contextUiBinderDeadEvents;
    private JSONArray contextPushBinderDeadEvents;

    /**
     * The snapshots are taken here, so they are already filled before a subclass constructor body
     * runs.
     */
    protected BaseEventExtension() {
        contextRecentForebackgroundHistory = AppForegroundWatcherCompat.getRecentHistory(AppContext.getContext());
        contextNetworkInfos = NetworkInfoMonitor.getInstance().getRecentNetworkInfos();
        recentLinkProperties = LinkPropertiesMonitor.getInstance().getRecentLinkProperties();
        contextUiBinderDeadEvents = BinderDeadRecorder.getUiBinderDeadEvents();
        contextPushBinderDeadEvents = BinderDeadRecorder.getPushBinderDeadEvents();
    }

    /**
     * 调用后自动从当前网络信息中填充网络类型、连接性等信息
     */
    public void attachCurrentNetworkInfo() {
        // Uses the NimCache context to get the network class and NetworkStatus for the three
        // flags. Calling this after a setter overwrites the values set there.
        netType = NetType.fromNetworkClass(NetworkUtil.getNetworkClass(NimCache.getContext()));
        netConnect = NetworkStatus.isConnected();
        netCapabilityValidated = NetworkStatus.isValidated();
        netCapabilityInternet = NetworkStatus.hasInternet();
    }

    public NetType getNetType() {
        return netType;
    }

    public void setNetType(NetType netType) {
        this.netType = netType;
    }

    public Boolean getNetConnect() {
        return netConnect;
    }

    public void setNetConnect(Boolean netConnect) {
        this.netConnect = netConnect;
    }

    public String getDetectTaskId() {
        return detectTaskId;
    }

    public void setDetectTaskId(String detectTaskId) {
        this.detectTaskId = detectTaskId;
    }

    /**
     * 获取当前网络的外网访问状态
     *
     * @return 默认为NULL
     */
    public Boolean getNetCapabilityInternet() {
        return netCapabilityInternet;
    }

    /**
     * 获取当前网络连接性
     *
     * @return 当前网络是否正常，默认为NULL
     */
    public Boolean getNetCapabilityValidated() {
        return netCapabilityValidated;
    }

    /**
     * Each section is added only when its source is non-null. If a put throws, the exception is
     * logged and the object is returned holding only the sections added before the failure, so the
     * result is never null.
     */
    protected JSONObject getBaseContext() {
        JSONObject contextJson = new JSONObject();

        try {
            // 前后台信息
            if (contextRecentForebackgroundHistory != null) {
                contextJson.put(KEY_BASE_CONTEXT_FOREBACKGROUND, ForegroundHistoryFormatter.toJson(contextRecentForebackgroundHistory));
            }

            // 事件前后的网络信息
            if (contextNetworkInfos != null) {
                contextJson.put(KEY_BASE_CONTEXT_NETWORK_INFOS, NetworkInfo.toJson(AppContext.getContext(), contextNetworkInfos));
            }

            // 事件前后的连接属性变更记录
            if (recentLinkProperties != null) {
                contextJson.put(KEY_BASE_CONTEXT_LINK_PROPERTIES, LinkProperties.toJson(AppContext.getContext(), recentLinkProperties));
            }

            // UI进程IPC连接变化情况
            if (contextUiBinderDeadEvents != null) {
                contextJson.put(KEY_BASE_CONTEXT_UI_BINDER_DEAD_EVENTS, contextUiBinderDeadEvents);
            }

            if (contextPushBinderDeadEvents != null) {
                contextJson.put(KEY_BASE_CONTEXT_PUSH_BINDER_DEAD_EVENTS, contextPushBinderDeadEvents);
            }

        } catch (Exception e) {
            NimLog.warn(TAG, "BaseEventExtension toJson error. " + e);
        }

        return contextJson;
    }

    /**
     * Example: with netType set, netConnect true and the other flags and task id null, the result
     * holds net_type, net_connect and base_context. The base_context entry may be an empty JSON
     * object.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();

        if (netType != null) {
            result.put(KEY_NET_TYPE, netType.getValue());
        }

        if (netConnect != null) {
            result.put(KEY_NET_CONNECT, netConnect);
        }

        if (netCapabilityValidated != null) {
            result.put(KEY_NET_VALIDATED, netCapabilityValidated);
        }

        if (netCapabilityInternet != null) {
            result.put(KEY_NET_INTERNET, netCapabilityInternet);
        }

        if (detectTaskId != null) {
            result.put(KEY_DETECT_TASK_ID, detectTaskId);
        }

        // context
        JSONObject contextMap = getBaseContext();
        // getBaseContext always returns an object, so in practice base_context is always present.
        if (contextMap != null) {
            result.put(KEY_BASE_CONTEXT, contextMap);
        }

        return result;
    }

    /**
     * Returns false for null and true when equals holds. Otherwise it returns true when the
     * network type, connect flag, task id, foreground history, network infos and both binder-dead
     * arrays all match.
     */
    public boolean isSame(BaseEventExtension other) {
        if (other == null) {
            return false;
        }

        if (this.equals(other)) {
            return true;
        }

        return Objects.equals(netType, other.netType)
                && Objects.equals(netConnect, other.netConnect)
                && Objects.equals(detectTaskId, other.detectTaskId)
                && CollectionUtil.isEqual(contextRecentForebackgroundHistory, other.contextRecentForebackgroundHistory)
                && CollectionUtil.isEqual(contextNetworkInfos, other.contextNetworkInfos)
                && Objects.equals(contextUiBinderDeadEvents, other.contextUiBinderDeadEvents)
                && Objects.equals(contextPushBinderDeadEvents, other.contextPushBinderDeadEvents)
                ;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so instances of two different subclasses are
        // never equal here, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        BaseEventExtension that = (BaseEventExtension) o;
        return Objects.equals(netType, that.netType)
                && Objects.equals(netConnect, that.netConnect)
                && Objects.equals(detectTaskId, that.detectTaskId)
                && CollectionUtil.isEqual(contextRecentForebackgroundHistory, that.contextRecentForebackgroundHistory)
                && CollectionUtil.isEqual(contextNetworkInfos, that.contextNetworkInfos)
                && CollectionUtil.isEqual(recentLinkProperties, that.recentLinkProperties)
                && Objects.equals(contextUiBinderDeadEvents, that.contextUiBinderDeadEvents)
                && Objects.equals(contextPushBinderDeadEvents, that.contextPushBinderDeadEvents);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares.
        return Objects.hash(netType, netConnect, detectTaskId,
                contextRecentForebackgroundHistory, contextNetworkInfos, recentLinkProperties,
                contextUiBinderDeadEvents, contextPushBinderDeadEvents);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null type is written as the unknown type's value.
        dest.writeInt((netType == null ? NetType.STAT_NET_TYPE_UNKNOWN : netType).getValue());
        // netConnect is stored as one byte that is 1 only for TRUE. Null and false both become 0,
        // which readFromParcel restores as false.
        dest.writeByte((byte) (Boolean.TRUE.equals(netConnect) ? 1 : 0));
        dest.writeString(detectTaskId);
        dest.writeTypedList(contextRecentForebackgroundHistory);
        dest.writeTypedList(contextNetworkInfos);
        dest.writeTypedList(recentLinkProperties);
        // The JSON arrays travel as strings, and a null array is written as an empty string.
        // readFromParcel does not parse an empty string, so that array stays as it was.
        dest.writeString(contextUiBinderDeadEvents == null ? "" : contextUiBinderDeadEvents.toString());
        dest.writeString(contextPushBinderDeadEvents == null ? "" : contextPushBinderDeadEvents.toString());
        // The capability flags use BooleanUtil's encoding, which is separate from the netConnect
        // byte. They are written last, and readFromParcel reads them last as well.
        dest.writeByte(BooleanUtil.toByte(netCapabilityValidated));
        dest.writeByte(BooleanUtil.toByte(netCapabilityInternet));
    }

    /**
     * Reads in exactly the order that writeToParcel writes. A new field has to be added at the
     * same position in both methods, or every later value is read from the wrong place.
     */
    public void readFromParcel(Parcel in) {
        netType = NetType.typeOfValue(in.readInt());
        netConnect = (in.readByte() > 0);
        detectTaskId = in.readString();
        contextRecentForebackgroundHistory = in.createTypedArrayList(ForegroundRecord.CREATOR);
        contextNetworkInfos = in.createTypedArrayList(NetworkInfo.CREATOR);
        recentLinkProperties = in.createTypedArrayList(LinkProperties.CREATOR);
        String uiBinderDeadEvents = in.readString();
        String pushBinderDeadEvents = in.readString();
        netCapabilityValidated = BooleanUtil.fromByte(in.readByte());
        netCapabilityInternet = BooleanUtil.fromByte(in.readByte());

        // JSON parsing happens only after all raw values are read, so a malformed string cannot
        // leave the two capability bytes unread. On failure the error is logged, and any array
        // whose parse failed or was never reached keeps its previous value.
        try {
            if (StringUtil.isNotEmpty(uiBinderDeadEvents)) {
                contextUiBinderDeadEvents = new JSONArray(uiBinderDeadEvents);
            }

            if (StringUtil.isNotEmpty(pushBinderDeadEvents)) {
                contextPushBinderDeadEvents = new JSONArray(pushBinderDeadEvents);
            }
        } catch (Exception e) {
            NimLog.error(TAG, "read binder dead events from parcel failed. ", e);
        }
    }
}
