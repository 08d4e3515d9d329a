/*
 * Singleton client that keeps one TCP connection open and routes outgoing messages and incoming
 * notifications. start() lazily creates a two-thread pool, a TcpClient and a three-thread timer,
 * then connects on the pool. The heartbeat, reconnect and event-check tasks stay scheduled for
 * good; boolean flags decide whether each tick does any work. contextListener's callbacks set
 * those flags: on activation it enables heartbeat and event checks, disables reconnect and
 * registers the appId; on failure it drops the client and, unless stop() was the cause, enables
 * reconnect. Each request goes through the private send(), which tags the business type and, when
 * the listener carries a handler, assigns a request id and registers that handler with
 * LemonEventManager before writing.
 */
package tech.ixdevel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.channel.ChannelHandlerContext;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tech.ixdevel.dto.sys.BindUserRequest;
import tech.ixdevel.dto.sys.HttpDeliverRequest;
import tech.ixdevel.dto.sys.PingRequest;
import tech.ixdevel.dto.sys.RegistryRequest;
import tech.ixdevel.dto.sys.RegistryResponse;
import tech.ixdevel.event.BaseEventHandler;
import tech.ixdevel.event.LemonEventManager;
import tech.ixdevel.event.TextNotifyEventHandler;
import tech.ixdevel.exception.BaseLemonException;
import tech.ixdevel.lb.LbUtil;
import tech.ixdevel.net.BaseContextListener;
import tech.ixdevel.net.TcpClient;
import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.codec.EPackage;
import tech.ixdevel.net.pdu.ECommand;
import tech.ixdevel.net.pdu.EModule;
import tech.ixdevel.net.pdu.LemonBasePackage;
import tech.ixdevel.net.pdu.LemonHeartbeatPackage;

/**
 * Lemon Cloud Service
 * 实现了对消息的过滤及分发、消息的发送、消息通知的订阅功能
 */
public class LemonService {
	/**
	 * Default for url; each connection attempt passes it with appId to LbUtil to obtain the node
	 * address.
	 */
	private static final String URL = "https://api.connector-host.example/api/connectors/aollocation";
	/**
	 * Static counter shared by every send that carries a response handler; the first such send
	 * gets id 1, the next gets 2.
	 */
	private static long requestId = 0;

	/**
	 * Seconds between reconnect attempts, and also the delay before the first one.
	 */
	private static final int DEFAULT_RECONNECT_INTERVAL = 3;  // s
	private static final int DEFAULT_HEARTBEAT_INTERVAL = 30;  // s
	/**
	 * Used as the task period and also passed to LemonEventManager.check.
	 */
	private static final int DEFAULT_EVENT_CHECK_INTERVAL = 30;  // s

	// initialize-on-demand
	private static final class Holder {
		/**
		 * Created once, when getInstance() first loads Holder.
		 */
		public static final LemonService INSTANCE = new LemonService();
	}

	public static LemonService getInstance() {
		return Holder.INSTANCE;
	}

	private String url = URL;

	private String appId;

	private BaseConnectionListener listener;

	private TcpClient client;

	/**
	 * Set by onActive and cleared by onException and stop(); start() and send() both test it.
	 */
	private boolean isRunning = false;
	/**
	 * True only after stop(), so the onException that follows an explicit stop skips
	 * startReconnect.
	 */
	private boolean isStopped = false;  // 是否为stop方法停止
	private ThreadPoolExecutor serviceThreadPool;

	private ScheduledExecutorService scheduledExecutorService;

	/**
	 * These flags are read by the timer tasks on every tick; switching a flag enables or idles a
	 * task without rescheduling it.
	 */
	private boolean startKeepAlive = false;  // 保活开关
	private boolean startReconn = false;  // 自动重连开关
	private boolean startEventCheck = false;  // 定时事件检查开关

	/**
	 * Given to client.connect, which reports connection events back through these callbacks.
	 */
	private BaseContextListener contextListener = new BaseContextListener() {
		@Override
		public void onActive(ChannelHandlerContext context) {
			super.onActive(context);
			// isRunning must be true before registryAppId(), otherwise the private send() drops
			// the registration package.
			isRunning = true;
			isStopped = false;
			keepAlive();  // 开启保活
			stopReconnect();  // 停止自动重连（如果该重连定时任务在运行的话）
			startEventCheck();  // 开启事件队列资源清理定时器
			registryAppId();  // 发送注册请求包
		}

		@Override
		public void onException(Throwable cause) {
			if (null != cause) {
				cause.printStackTrace();
			}
			isRunning = false;
			// Nulling the client makes the next start() build a fresh TcpClient.
			client = null;
			if (!isStopped) {  // 判断是否为主动调用stop()方法停止连接
				startReconnect();
			}
			stopKeepAlive();  // 停止保活（如果该保活定时任务在运行的话）
			stopEventCheck();  // 停止事件队列资源处理定时任务
			if (null != listener) {
				listener.onClosed();
			}
		}

		@Override
		public void onHeartbeat() {
			super.onHeartbeat();
		}
	};

	/**
	 * 启动定时器，并绑定各定时任务
	 */
	private void launchTimer() {
		// start() is called again on every reconnect tick, so this guard creates the timer and
		// adds the three tasks only once.
		if (null == scheduledExecutorService) {
			ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("ixdevel-timer-%d").build();
			// Three threads, one per periodic task.
			scheduledExecutorService = Executors.newScheduledThreadPool(3, namedThreadFactory);
			addKeepAliveTask();
			addReconnTask();
			addEventCheckTask();
		}
	}

	/**
	 * 保活任务
	 */
	private void addKeepAliveTask() {
		Runnable task = new Runnable() {
			public void run() {
				// With an initial delay of 0, the first tick does nothing unless the connection is
				// already active.
				if (!startKeepAlive) { return; }
				System.out.println("heartbeat");
				if (null != client) {
					client.send(new LemonHeartbeatPackage());
				}
			}
		};
		scheduledExecutorService.scheduleAtFixedRate(task, 0, DEFAULT_HEARTBEAT_INTERVAL, TimeUnit.SECONDS);
	}

	/**
	 * 自动重连任务
	 */
	private void addReconnTask() {
		Runnable task = new Runnable() {
			public void run() {
				if (!startReconn) { return; }
				try {
					// Returns at once if already running; otherwise it submits a new connection
					// attempt. Ticks repeat every 3 seconds until onActive clears startReconn.
					start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		scheduledExecutorService.scheduleAtFixedRate(task, DEFAULT_RECONNECT_INTERVAL, DEFAULT_RECONNECT_INTERVAL, TimeUnit.SECONDS);
	}

	/**
	 * 事件队列检查任务
	 */
	private void addEventCheckTask() {
		Runnable task = new Runnable() {
			public void run() {
				if (!startEventCheck) { return; }
				try {
					LemonEventManager.getInstance().check(DEFAULT_EVENT_CHECK_INTERVAL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		scheduledExecutorService.scheduleAtFixedRate(task, 0, DEFAULT_EVENT_CHECK_INTERVAL, TimeUnit.SECONDS);
	}

	/**
	 * 开启保活
	 */
	private void keepAlive() {
		startKeepAlive = true;
	}

	/**
	 * 停止保活
	 */
	private void stopKeepAlive() {
		startKeepAlive = false;
	}

	/**
	 * 开启自动重连
	 */
	private void startReconnect() {
		startReconn = true;
	}

	/**
	 * 停止自动重连
	 */
	private void stopReconnect() {
		startReconn = false;
	}

	/**
	 * 开启事件检查定时任务
	 */
	private void startEventCheck() {
		startEventCheck = true;
	}

	/**
	 * 停止事件检查定时任务
	 */
	private void stopEventCheck() {
		startEventCheck = false;
	}

	/**
	 * 服务器地址连接
	 * @param url url地址
	 */
	public void changeUrl(String url) {
		// A null or empty value keeps the previous url; the change takes effect on the next
		// connection attempt, because url is read when connect is called.
		if (null == url || url.isEmpty()) {
			return;
		}
		this.url = url;
	}

	/**
	 * 初始化服务
	 * @param appId appId
	 * @param listener 连接监听
	 */
	public void init(String appId, BaseConnectionListener listener) throws BaseLemonException {
		// listener may be null; every callback on it is null-checked.
		if (null == appId || appId.isEmpty()) {
			throw new BaseLemonException("wrong appId");
		}
		this.appId = appId;
		this.listener = listener;
	}

	/**
	 * 开启服务：开启线程池、进行服务器连接、启动定时处理任务
	 */
	public void start() {
		// Stops a second connection attempt while one is active; isRunning stays false until
		// onActive, so reconnect ticks can still submit attempts.
		if (isRunning) { return; }  // 已在运行，直接返回

		if (null == serviceThreadPool) {
			ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("service-pool-%d").build();
			// Fixed two threads with a queue of 1024; once the queue is full, AbortPolicy makes
			// execute() throw RejectedExecutionException.
			serviceThreadPool = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(1024), namedThreadFactory, new ThreadPoolExecutor.AbortPolicy());
		}
		if (null == client) {  // 在重连时，client可能已经失效，赋null值
			client = new TcpClient();
		}

		launchTimer();

		// The connection runs on a pool thread, so neither the caller nor the timer thread waits
		// for it.
		serviceThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					client.connect(LbUtil.getInstance().getNodeAddress(url, appId), appId, contextListener);
				} catch (Exception e) {
					e.printStackTrace();
					// isRunning is still false here, so the reconnect task's next start() call
					// retries after 3 seconds.
					startReconnect();  // 连接发生异常时，开启自动重连
				}
			}
		});
	}

	/**
	 * 停止服务：断开连接、关闭定时任务
	 */
	public void stop() {
		isRunning = false;
		// isStopped is set before disconnect, so any onException fired afterwards skips
		// startReconnect.
		isStopped = true;
		if (null != client) {
			// The executors are left running and only the flags are cleared, so a later start()
			// reuses the same pool and timer.
			client.disconnect();
			client = null;
		}
		stopKeepAlive();  // 关闭保活连接
		stopReconnect();  // 关闭重连定时任务
		stopEventCheck();  // 关闭事件资源清理定时任务
		LemonEventManager.getInstance().clearRequestHandler();  // 清理还未处理的事件
		if (null != listener) {
			listener.onStopped();
		}
	}

	/**
	 * 发送消息，使用BIZ_DATA
	 * @param message LemonBasePackage
	 * @param listener 消息发送监听器
	 */
	public void send(LemonBasePackage message, BaseMessageSendListener listener) {
		// Public sends always use BIZ_DATA; the system requests below use BIZ_SYS through the
		// private overload.
		send(EBiz.BIZ_DATA, message, listener);
	}
	
	/**
	 * 发送http请求，使用BIZ_SYS
	 * @param url
	 * @param data
	 * @param method
	 * @param headers
	 * @param listener
	 */
	public void sendHttpMessage(String url, String data, String method, HashMap<String, String> headers, BaseMessageSendListener listener) {
		HttpDeliverRequest request = new HttpDeliverRequest();
		request.setUrl(url);
		request.setData(data);
		request.setHeaders(headers);
		request.setMethod(method);
		
		LemonBasePackage pack = new LemonBasePackage();
		pack.setModuleId(EModule.SYS_CONNECTOR.value());
		pack.setCommandId(ECommand.CMD_HTTP_DELIVER_REQ.value());
		// The body is the request serialized to JSON and encoded with the platform default
		// charset.
		pack.setBody(JSON.toJSONString(request).getBytes());
		
		send(EBiz.BIZ_SYS, pack, listener);
	}
	
	/**
	 * 发送ping请求，使用BIZ_SYS
	 * @param listener
	 */
	public void ping(BaseMessageSendListener listener) {
		PingRequest request = new PingRequest();
		request.setContent("Ping Test!");
		
		LemonBasePackage pack = new LemonBasePackage();
		pack.setModuleId(EModule.SYS_CONNECTOR.value());
		pack.setCommandId(ECommand.CMD_PING_REQ.value());
		pack.setBody(JSON.toJSONString(request).getBytes());
		
		send(EBiz.BIZ_SYS, pack, listener);
	}

	/**
	 * 发送消息，带分发监听
	 * @param biz EBiz 业务类型
	 * @param message LemonBasePackage 消息对象
	 * @param listener BaseMessageSendListener 消息发送监听
	 */
	private void send(EBiz biz, LemonBasePackage message, BaseMessageSendListener listener) {
		// Each early return drops the message silently, and the listener gets neither onFail nor
		// onSendComplete.
		if (!isRunning) { return; }  // 服务未运行
		if (null == message) { return; }  // 空指针
		if (null == client) { return; }  // 发送包时还未连接

		// These values overwrite any business or package type the caller already set.
		message.setBizType(biz);
		message.setPackageType(EPackage.BIZ_PACK);

		BaseEventHandler handler = null;
		// A request id is assigned only when a response handler exists; otherwise the header's id
		// is left untouched.
		if (null != listener && null != listener.getHandler()) {
			handler = listener.getHandler();
			requestId++;
			message.getHeader().setRequestId(requestId);
		}

		if (null != handler) {  // 需要进行响应处理，进行分发队列注册
			// The handler is registered before the write, so a reply that arrives at once can be
			// matched by biz type, appId and requestId.
			LemonEventManager.getInstance().registHandler(message.getBizType(), appId, requestId, handler);
		}

		// The result of client.send picks the callback, which runs on the calling thread.
		if (!client.send(message)) {
			if (null != listener) {
				listener.onFail(ELemonErrorCode.E_LEMON_ERROR_SEND_MESSAGE_FAILED);
			}
		} else {
			if (null != listener) {
				listener.onSendComplete();
			}
		}
	}

	/**
	 * 订阅通知
	 * @param moduleId int 模块id
	 * @param commandId int 命令id
	 * @param handler BaseEventHandler Event处理体
	 */
	public void onNotify(int moduleId, int commandId, BaseEventHandler handler) throws BaseLemonException {
		// A zero module or command id is rejected before anything is registered.
		if (moduleId == 0 || commandId == 0) {
			throw new BaseLemonException("moduleId or commandId can not be zero!");
		}
		if (null == handler) {
			throw new BaseLemonException("event handler can not be null");
		}
		// Subscriptions are keyed by module and command under BIZ_DATA rather than by request id,
		// so the handler can receive every matching notification.
		LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, appId, moduleId, commandId, handler);
	}
	
	/**
	 * 系统文本通知处理器
	 */
	public void onNotify(TextNotifyEventHandler handler) throws BaseLemonException {
		if (null == handler) {
			throw new BaseLemonException("text notify event empty!");
		}
		// Text notifications use the fixed BIZ_SYS, SYS_CONNECTOR and CMD_NOTIFY key.
		LemonEventManager.getInstance().registHandler(EBiz.BIZ_SYS, appId, EModule.SYS_CONNECTOR.value(), ECommand.CMD_NOTIFY.value(), handler);
	}
	
	/**
	 * 注册app
	 */
	private void registryAppId() {
		RegistryRequest request = new RegistryRequest();
		request.setAppKey(appId);
		
		LemonBasePackage pack = new LemonBasePackage();
		pack.setModuleId(EModule.SYS_CONNECTOR.value());
		pack.setCommandId(ECommand.CMD_REGISTER_REQ.value());
		pack.setBody(JSON.toJSONString(request).getBytes());
		
		// The handler is matched to the reply through the request id; listener.onRegistry fires
		// only when the reply's status is "ok".
		send(EBiz.BIZ_SYS, pack, new OnRegistrySendListener(new BaseEventHandler() {
			@Override
			public LemonBasePackage handleMessage(LemonBasePackage message) {
				if (null == message) { return null; }
				try {
					RegistryResponse registryResponse = JSON.parseObject(message.getBody(), RegistryResponse.class);
					if ("ok".equals(registryResponse.getStatus()) && null != listener) {
						// 注册成功
						listener.onRegistry();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
		}));
	}
	
	/**
	 * 绑定用户
	 * @param userId
	 */
	public void bindUserId(String userId, BaseEventHandler onBindUserEvent) {
		// If onBindUserEvent is null, the request is still sent but no request id is set and no
		// handler is registered.
		BindUserRequest request = new BindUserRequest();
		request.setUserId(userId);
		
		LemonBasePackage pack = new LemonBasePackage();
		pack.setModuleId(EModule.SYS_CONNECTOR.value());
		pack.setCommandId(ECommand.CMD_BIND_USER_REQ.value());
		pack.setBody(JSON.toJSONString(request).getBytes());
		
		send(EBiz.BIZ_SYS, pack, new OnBindUserSendListener(onBindUserEvent));
	}
	
	/**
	 * Only logs the send outcome; the registration reply itself is handled by the handler passed
	 * in.
	 */
	private class OnRegistrySendListener extends BaseMessageSendListener {
		
		public OnRegistrySendListener(BaseEventHandler handler) {
			super(handler);
		}

		@Override
		public void onFail(ELemonErrorCode errorCode) {
			System.out.println("send registry app failed. code: " + errorCode);
		}

		@Override
		public void onSendComplete() {
			System.out.println("send registry app completed");
		}
	}
	
	/**
	 * Only logs the send outcome; the caller's handler receives the bind reply.
	 */
	private class OnBindUserSendListener extends BaseMessageSendListener {
		
		public OnBindUserSendListener(BaseEventHandler handler) {
			super(handler);
		}

		@Override
		public void onFail(ELemonErrorCode errorCode) {
			System.out.println("send bind user failed. err: " + errorCode);
		}

		@Override
		public void onSendComplete() {
			System.out.println("send bind user completed");
		}
		
	}
	
}
