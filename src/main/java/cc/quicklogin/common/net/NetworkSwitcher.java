/*
 * Obtains a cellular data network for requests that must go over mobile data and reports it to a
 * NetworkCallbackListener. From Lollipop on, it reuses a cellular network it already holds.
 * Otherwise it registers a single ConnectivityManager.NetworkCallback for an internet-capable
 * cellular network, replacing any earlier registration and chaining a listener that is still
 * waiting into the new one. Older systems turn on the HIPRI mobile feature through reflection and
 * poll until it connects. The synchronized request method and the system callback threads share
 * network, networkLost, networkCallback and waiting, and releaseNetwork unregisters the callback
 * and clears the held network.
 */
package cc.quicklogin.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.SystemClock;

import cc.quicklogin.common.exception.CrashHandler;
import cc.quicklogin.common.exception.ErrorInfo;
import cc.quicklogin.common.util.Logger;

import java.lang.reflect.Method;

/**
 * 网络管理类
 */
public class NetworkSwitcher {
    private Context appContext;
    private static volatile NetworkSwitcher instance = null;
    private ConnectivityManager connectivityManager;
    /**
     * The last cellular network reported available. networkLost starts true, so the first request
     * always registers a callback.
     */
    private volatile Network network;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The listeners still waiting for the network that the registered callback asked for. A new
     * request that replaces that callback takes them over.
     */
    private NetworkCallbackListener waiting;
    private volatile boolean networkLost = true;

    private NetworkSwitcher(Context appContext) {
        this.appContext = appContext;
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkSwitcher getInstance(Context appContext) {
        if (instance == null) {
            synchronized (NetworkSwitcher.class) {
                if (instance == null) {
                    instance = new NetworkSwitcher(appContext);
                }
            }
        }
        return instance;
    }

    public ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    /**
     * 请求蜂窝数据
     */
    public synchronized void requestMobileNetwork(final NetworkCallbackListener callback) {
        // A null listener is rejected with MOBILE_NETWORK_FAILED before any state changes.
        if (callback == null) {
            throw ErrorInfo.MOBILE_NETWORK_FAILED.setMsg("mobileCallback不可为空");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 如果已经请求过网络了，直接返回结果
            if (network != null && !networkLost) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    callback.onAvailable(network);
                    return;
                }
            }
            if (networkCallback != null) {
                try {
                    // Unregisters any earlier request so that only one callback stays registered.
                    // Its waiting listeners are told by the new callback instead. If unregistering
                    // throws, the reference is simply dropped.
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                } catch (Throwable t) {
                    networkCallback = null;
                }
            }
            // If listener A is still waiting when B arrives, the new callback tells A and then B.
            // A third call C wraps that pair in turn, so listeners whose callback was unregistered
            // are not dropped.
            final NetworkCallbackListener earlier = waiting;
            final NetworkCallbackListener listener = earlier == null ? callback : new NetworkCallbackListener() {
                @Override
                public void onAvailable(Network network) {
                    earlier.onAvailable(network);
                    callback.onAvailable(network);
                }

                @Override
                public void onUnavailable() {
                    earlier.onUnavailable();
                    callback.onUnavailable();
                }
            };
            waiting = listener;
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Logger.log("mNetworkCallback onAvailable 当前线程：" + Thread.currentThread().getId());
                    // Runs on a system callback thread, so the crash handler is installed there
                    // before any listener code runs.
                    Thread.currentThread().setUncaughtExceptionHandler(CrashHandler.getInstance());
                    // Caches the network for reuse, then clears waiting before notifying. A
                    // request that arrives afterwards therefore does not chain listeners that have
                    // already been answered.
                    NetworkSwitcher.this.network = network;
                    networkLost = false;
                    answered(listener);
                    listener.onAvailable(network);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    // Only marks the network as lost. The cached reference stays until
                    // releaseNetwork, and the next request registers a new callback.
                    networkLost = true;
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    Thread.currentThread().setUncaughtExceptionHandler(CrashHandler.getInstance());
                    // With the timeout variant, the system calls this when no cellular network was
                    // found in time. The network is marked lost and the waiting listeners are
                    // told.
                    networkLost = true;
                    answered(listener);
                    listener.onUnavailable();
                }
            };
            // The timeout overload exists from Oreo on. On earlier versions the system sets no
            // limit, and RequestQueue's own ten-second wait bounds the caller.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectivityManager.requestNetwork(builder.build(), networkCallback, 10 * 1000);
            } else {
                connectivityManager.requestNetwork(builder.build(), networkCallback);
            }
        } else {
            int status;
            try {
                // Calls the hidden startUsingNetworkFeature for the mobile type with
                // "enableHIPRI". A return value of -1 is treated as failure, and so is any
                // reflection error.
                Method startUsingNetworkFeatureMethod = connectivityManager.getClass().getMethod("startUsingNetworkFeature",
                        int.class, String.class);
                Object obj = startUsingNetworkFeatureMethod.invoke(connectivityManager, ConnectivityManager.TYPE_MOBILE,
                        "enableHIPRI");

                if ((obj != null) && ((status = (int) obj) == -1)) {
                    throw ErrorInfo.MOBILE_NETWORK_FAILED.setMsg("当前系统版本切换蜂窝网络异常。状态码：" + status);
                }
            } catch (Exception e) {
                throw ErrorInfo.MOBILE_NETWORK_FAILED.setMsg("当前系统版本切换蜂窝网络异常，startUsingNetworkFeature()方法调用异常。");
            }
            try {
                // Polls the HIPRI state once a second and stops after ten tries, about ten
                // seconds. The listener then receives onAvailable(null) whether or not the state
                // reached CONNECTED.
                int counter = 0;
                while ((connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState()
                        .compareTo(NetworkInfo.State.CONNECTED)) != 0) {
                    SystemClock.sleep(1000);
                    counter++;
                    if (counter >= 10) {
                        break;
                    }
                }
            } catch (Exception e) {
                throw ErrorInfo.MOBILE_NETWORK_FAILED.setMsg("当前系统版本切换蜂窝网络异常。");
            }
            // Null tells the caller to use default routing. RequestQueue then pins the server's
            // route to HIPRI itself.
            callback.onAvailable(null);
        }
    }

    /**
     * The registered callback has told its listeners: none is waiting any more.
     */
    private synchronized void answered(NetworkCallbackListener listener) {
        // Clears waiting only if it still holds the listener this callback was built with. If a
        // newer request has already wrapped it, waiting stays for that newer callback.
        if (waiting == listener) {
            waiting = null;
        }
    }

    /**
     * 释放网络
     */
    public void releaseNetwork() {
        // Errors from unregistering are ignored. network and networkCallback are cleared either
        // way, so the next request registers afresh, while waiting and networkLost are left
        // unchanged.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (connectivityManager != null && networkCallback != null) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
            }
        } catch (Throwable e) {
        } finally {
            network = null;
            networkCallback = null;
        }
    }
}
