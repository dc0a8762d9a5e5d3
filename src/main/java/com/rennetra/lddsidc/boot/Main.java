/*
 * Starts the process in order: it loads the JSON config, starts log4j2 from a given file and hands
 * the optional user block to AuthManager. It then builds one worker thread per entry of the
 * "thread" array and supervises them. Workers are created by class name and must be
 * JsonConfigurable, and for stopThreads and dispatch also AuthProvider. The static threads array
 * is read by stopThreads and dispatch and rewritten by the supervisor loop when a worker dies.
 */
package com.rennetra.lddsidc.boot;

import com.rennetra.lddsidc.auth.AuthManager;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.metrics.AuthProvider;
import com.rennetra.lddsidc.metrics.StatsCollector;
import com.rennetra.lddsidc.utils.Instances;

import lombok.SneakyThrows;

import org.apache.logging.log4j.core.config.Configurator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主类。
 */
public class Main {
	private static JSONObject config;
	private static Thread[] threads;
	private static  AuthManager app;
	/**
	 * 入口函数:
	 * 1. 读取配置文件
	 * 2. 加载日志配置文件
	 * 3. 设置授权用户名密码
	 * 4. 创建业务线程，线程退出后重新创建
	 * @param args 配置文件路径、日志配置文件路径
	 */
	@SneakyThrows
	public static void main(String[] args) {
		// Both paths default to files in the working directory when no arguments are given.
		String conf = "conf.json";
		if (args.length >= 1) {
			conf = args[0];
		}
		config = ConfigLoader.load(conf);

		String logConfig = "log4j2.xml";
		if (args.length >= 2) {
			logConfig = args[1];
		}
		Configurator.initialize("log4j2", logConfig);
		LogQ.info("System start 4.0.3.20240731");
		LogQ.flush();
		StatsCollector.getInstance().markLaunchTime();
		app=AuthManager.getInstance();
		
		// A present but rejected user block stops startup before any worker exists; without a user
		// key this step is skipped.
		if(config.has("user")&&(app.configure(config.getJSONObject("user"))==false)) {
			LogQ.debug(config.getJSONObject("user").toString());
			LogQ.flushAll();
			return;
		}

		JSONArray conf_thread = null;
		try {
			conf_thread = (JSONArray) config.getJSONArray("thread");
		} catch (JSONException e) {
			LogQ.error(new LoggedException("getJSONArray thread error", e));
			LogQ.flushAll();
			return;
		}
		threads = new Thread[conf_thread.length()];

		for (int i = 0; i < threads.length; i++) {
			threads[i] = createThread(conf_thread.getJSONObject(i));
			// Any entry that fails to build or configure aborts startup before any worker is
			// started.
			if (threads[i]==null) {
				LogQ.error("create thread  " + threads.length + " error " + i
						+ " "
						+ conf_thread.getJSONObject(i).toString());
				LogQ.flushAll();
				return;
			}
		}

		for (int i = 0; i < conf_thread.length(); i++) {
			// Daemon workers do not keep the JVM alive, so the process can end once main leaves
			// its loop.
			threads[i].setDaemon(true);
			threads[i].start();
		}
		
		// Every 10 seconds each null or dead worker is rebuilt from its entry; the warning is
		// logged even if rebuilding returned null, and that slot is tried again next pass.
		while(!Thread.interrupted()) {
			for(int i=0;i<threads.length;i++) {
				if(threads[i]==null||!(threads[i].isAlive())) {
					threads[i]= createThread(conf_thread.getJSONObject(i));
					if (threads[i] != null) {
						threads[i].setDaemon(true);
						threads[i].start();
					}
					LogQ.warn("Restart Thread "+i+" " + conf_thread.getJSONObject(i));
				}
			}
			Thread.sleep(10000);
		}
	}

	public static void stopThreads() {
		for (int i = 0; i < threads.length; i++) {
			// Every worker is cast to AuthProvider, so a worker class that is not one fails here
			// with ClassCastException.
			AuthProvider thread=(AuthProvider)threads[i];
			if(thread!=null) {
				thread.reset();
			}
		}
	}


	public static boolean dispatch(JSONObject headObj){
		for (int i = 0; i < threads.length; i++) {
			AuthProvider thread=(AuthProvider)threads[i];
			if(thread!=null) {
				// Return values are ignored; dispatch always reports true.
				thread.collectStatus(headObj);
			}
		}
		return true;
	}

	public static Thread createThread(JSONObject conf) {
		// Returns null when instantiation gives null or configure rejects the entry; a class that
		// is not a Thread or not JsonConfigurable fails on a cast instead.
		Thread t = (Thread) Instances.newInstanceByName(conf.getString("class"));
		if(t!= null && ((JsonConfigurable) t).configure(conf) == false) {
			t= null;
		}
		return t;
	}
	
}
