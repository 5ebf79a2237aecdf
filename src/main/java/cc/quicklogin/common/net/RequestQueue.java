/*
 * Runs ApiRequests off the caller's thread through two static priority queues, each drained by its
 * own WorkerExecutor. add puts a request in the chosen queue and submits one worker task, which
 * takes the highest-ranked request, not necessarily the one just added. The worker checks
 * connectivity and calls onPrepare. If the request needs mobile data and the device is not on it,
 * the worker asks NetworkSwitcher for a cellular Network and blocks up to ten seconds for it
 * before calling HttpClient. Results arrive through onSuccess or onFailure on the worker thread;
 * cancelled requests are only logged, and currentRequests tracks in-flight requests for
 * hasPendingRequest.
 */
package cc.quicklogin.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import cc.quicklogin.common.util.DeviceInfo;
import cc.quicklogin.common.util.Logger;
import cc.quicklogin.common.util.NetworkUtil;
import cc.quicklogin.common.exception.CrashHandler;
import cc.quicklogin.common.exception.ErrorInfo;
import cc.quicklogin.common.exception.WebException;
import cc.quicklogin.common.exception.WorkerExecutor;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 多线程请求队列，支持优先请求，优先请求在单独的队列和线程池中执行
 */
public class RequestQueue {


    /**
     * The order within each queue comes from RequestComparator. The 16 is only the initial
     * capacity: PriorityBlockingQueue grows without bound, so put never blocks.
     */
    private static final PriorityBlockingQueue<ApiRequest> normalQueue = new PriorityBlockingQueue<>(16, new RequestComparator());
    private static final PriorityBlockingQueue<ApiRequest> priorityQueue = new PriorityBlockingQueue<>(16, new RequestComparator());

    /**
     * 当前正在执行的请求（每个工作线程一个，执行完后移除）
     */
    private final Set<ApiRequest> currentRequests = new CopyOnWriteArraySet<>();

    private static final WorkerExecutor normalExecutor = new WorkerExecutor(1, CrashHandler.getInstance());
    private static final WorkerExecutor priorityExecutor = new WorkerExecutor(2, CrashHandler.getInstance());
    private static RequestQueue instance;
    private Context appContext;

    private RequestQueue(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * 返回RequestQueue实例
     */
    public synchronized static RequestQueue getInstance(Context appContext) {
        if (instance == null) {
            instance = new RequestQueue(appContext);
        }
        return instance;
    }

    /**
     * 执行在队列中的请求
     */
    private void executeRequest(Network network, ApiRequest request) {
        // A request cancelled before a worker reaches it is logged and dropped without onSuccess
        // or onFailure. Exceptions from HttpClient propagate to the worker's catch, which turns
        // them into onFailure.
        if (!request.isCancelled()) {
            HttpResponse httpClientResponse = HttpClient.getInstance(appContext).send(network, request);
            Logger.log("请求成功，requestUrl:" + request.getFullUrl() + ", httpClientResponse:" + httpClientResponse.toString());
            request.onSuccess(httpClientResponse);
        } else {
            Logger.log("请求成功，requestUrl:" + request.getFullUrl() + ", 被主动中断了");
        }
    }

    /**
     * 启动工作
     */
    private void startWorker(final boolean priority) {
        // 在对应的线程池中取出并执行一个请求
        (priority ? priorityExecutor : normalExecutor).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // 从队列中取出请求
                    final ApiRequest request;
                    if (priority) {
                        // take blocks until a request is available. An interrupt here ends the
                        // task without touching any request.
                        request = priorityQueue.take();
                    } else {
                        request = normalQueue.take();
                    }
                    // Added before any work so hasPendingRequest can see it. The finally below
                    // removes it.
                    currentRequests.add(request);
                    final long start = System.currentTimeMillis();
                    Logger.log("开始执行请求：" + request.getFullUrl());
                    try {
                        // With no network at all, the request fails at once with
                        // NETWORK_UNAVAILABLE and onPrepare is never called.
                        if (!NetworkUtil.isNetworkAvailable(appContext)) {
                            request.onFailure(ErrorInfo.NETWORK_UNAVAILABLE);
                        } else {
                            // 执行请求之前的回调
                            request.onPrepare();
                            // 当前网络是否满足需求
                            if (request.isNetworkRequired() && !NetworkUtil.isMobileNetwork(appContext)) {
                                // A one-element array, so the callback can hand the network back
                                // to this worker thread. It is also the monitor this request waits
                                // on, so a callback wakes only its own request.
                                final Network[] networkResult = new Network[1];
                                // The setting may be null when it cannot be determined. Only an
                                // explicit false fails early with MOBILE_DATA_DISABLED; an unknown
                                // value goes on to request the network.
                                Boolean enabled = DeviceInfo.getInstance(appContext).isMobileDataEnabled();
                                if (enabled != null && !enabled) {
                                    request.onFailure(ErrorInfo.MOBILE_DATA_DISABLED);
                                } else {
                                    Logger.log("executor 当前线程：" + Thread.currentThread().getId());
                                    // 蜂窝
                                    NetworkSwitcher.getInstance(appContext).requestMobileNetwork(new NetworkCallbackListener() {
                                        @Override
                                        public void onAvailable(Network network) {
                                            // Runs on a NetworkSwitcher or system thread. It
                                            // stores the network and wakes only the worker waiting
                                            // on this request's array.
                                            Logger.log("onAvailable 当前线程：" + Thread.currentThread().getId() + "\n 耗时：" + (System.currentTimeMillis() - start) + "毫秒");
                                            synchronized (networkResult) {
                                                try {
                                                    networkResult[0] = network;
                                                    networkResult.notifyAll();
                                                } catch (Exception e) {
                                                    // ignore
                                                }
                                            }
                                        }

                                        @Override
                                        public void onUnavailable() {
                                            synchronized (networkResult) {
                                                try {
                                                    // Leaves the slot null, so the woken worker reports
                                                    // the switch as failed.
                                                    networkResult.notifyAll();
                                                } catch (Exception e) {
                                                    // ignore
                                                }
                                            }
                                        }
                                    });
                                    // If the network already came, there is no wait. Otherwise this
                                    // waits at most 10 seconds. The check and the wait hold the
                                    // monitor that the callback sets the network under, so a network
                                    // that comes in between is not missed.
                                    synchronized (networkResult) {
                                        if (networkResult[0] == null) {
                                            try {
                                                networkResult.wait(10 * 1000);
                                            } catch (InterruptedException ignore) {
                                            }
                                        }
                                    }
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        // A null slot after the wait means unavailable, timed out
                                        // or interrupted. Each of these is reported as
                                        // REQUEST_FAILED with a switch-failed message.
                                        if (networkResult[0] != null) {
                                            executeRequest(networkResult[0], request);
                                        } else {
                                            request.onFailure(ErrorInfo.REQUEST_FAILED.setMsg("蜂窝网络切换失败"));
                                        }
                                    } else {
                                        // Before Lollipop the callback delivered null, so routing
                                        // is forced instead. The int that NetworkUtil derives from
                                        // the request URL's host is passed with TYPE_MOBILE_HIPRI
                                        // to the hidden requestRouteToHost.
                                        boolean success = false;
                                        try {
                                            int inetAddress = NetworkUtil.ipToInt(NetworkUtil.extractHost(request.getFullUrl()));
                                            ConnectivityManager connectivityManager = NetworkSwitcher.getInstance(appContext).getConnectivityManager();
                                            Method requestRouteToHostMethod = connectivityManager.getClass().getMethod("requestRouteToHost",
                                                    int.class, int.class);
                                            success = (boolean) requestRouteToHostMethod.invoke(connectivityManager, ConnectivityManager.TYPE_MOBILE_HIPRI, inetAddress);
                                        } catch (Exception ex) {
                                            // When reflection fails, onFailure is reported here
                                            // only, not again on the branch below.
                                            request.onFailure(ErrorInfo.REQUEST_FAILED.setMsg("蜂窝网络切换失败，requestRouteToHost()方法调用异常！"));
                                            return;
                                        }
                                        if (success) {
                                            // With the route in place, the request goes out on an
                                            // ordinary unbound connection.
                                            executeRequest(null, request);
                                        } else {
                                            request.onFailure(ErrorInfo.REQUEST_FAILED.setMsg("蜂窝网络切换失败."));
                                        }
                                    }
                                }
                            } else {
                                // Requests that do not need mobile data, or that already have it,
                                // use default routing.
                                executeRequest(null, request);
                            }
                        }
                    } catch (Throwable err) {
                        WebException ex;
                        // Anything thrown above is passed to onFailure, including HttpClient's
                        // WebException and errors thrown from onSuccess itself. Any other
                        // throwable is wrapped with code 1 and its message.
                        if (err instanceof WebException) {
                            ex = (WebException) err;
                        } else {
                            ex = new WebException(1, err.getMessage());
                        }

                        Logger.log("请求失败：requestUrl:" + request.getFullUrl() + ", response:" + ex.getMsg());
                        request.onFailure(ex);
                    } finally {
                        // Removed even on failure, so hasPendingRequest does not report finished
                        // requests.
                        currentRequests.remove(request);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 加入请求队列
     */
    public void add(ApiRequest request) {
        // This overload always uses the normal queue. A null request is ignored.
        if (request != null) {
            Logger.log("添加的请求为：" + request.getUrl());
            normalQueue.put(request);
            startWorker(false);
        }
    }

    /**
     * 加入请求队列
     *
     * @param priority 是否加入优先队列
     */
    public void add(ApiRequest request, boolean priority) {
        if (request != null) {
            Logger.log("添加的请求为：" + request.getUrl());
            if (priority) {
                // The priority flag picks both the queue and the executor, so the two paths never
                // share workers.
                priorityQueue.put(request);
            } else {
                normalQueue.put(request);
            }
            startWorker(priority);
        }
    }

    /**
     * 查询是否包含请求
     */
    public boolean hasPendingRequest(String url) {
        // Matches by substring of the full URL, so a fragment like "token" matches any URL
        // containing it. In-flight requests are checked first, then the normal queue, then the
        // priority queue. Iteration over the queues is weakly consistent, so a request moving
        // between states can be missed.
        for (ApiRequest request : currentRequests) {
            if (request.getFullUrl().contains(url)) {
                return true;
            }
        }
        for (ApiRequest request : normalQueue) {
            if (request.getFullUrl().contains(url)) {
                return true;
            }
        }
        for (ApiRequest request : priorityQueue) {
            if (request.getFullUrl().contains(url)) {
                return true;
            }
        }
        return false;
    }
}
