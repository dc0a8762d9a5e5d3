/*
 * Entry point that loads the JSON config, configures log4j and the client identity, then builds
 * one thread for each entry of the "thread" array and supervises them. Each entry names a class
 * created by reflection, which must be a Thread implementing Configurable; stopAll and updateAll
 * also cast every thread to StatsReport. Startup stops if any thread fails to build, and once
 * running, a loop rebuilds dead threads from their own config every 10 seconds.
 */
package com.rennetra.lddsidc.boot;

import com.rennetra.lddsidc.auth.ClientIdentity;
import com.rennetra.lddsidc.stats.StatsCollector;
import com.rennetra.lddsidc.stats.StatsReport;
import com.rennetra.lddsidc.logger.LogQ;
import com.rennetra.lddsidc.logger.LoggedException;
import com.rennetra.lddsidc.utils.ReflectUtils;

import org.apache.log4j.PropertyConfigurator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main {
	private static JSONObject config;
	private static Thread[] threads;
	private static ClientIdentity authenticator;

	public static void main(String[] args) {
		try {
			String configFile;
			// The first argument names the config file and the second the log4j properties file;
			// each defaults to a file name in the working directory.
			if (args.length >= 1)
				configFile = args[0];
			else
				configFile = "conf.json";
		
			config = ConfigLoader.loadConfig(configFile);
			String log4jFile;
			if (args.length >= 2)
				log4jFile = args[1];
			else
				log4jFile = "log4j.properties";
			PropertyConfigurator.configure(log4jFile);
			LogQ.info("System start 3.3.3.20210728");
			LogQ.a();
			
			StatsCollector.getInstance().markLaunch();
			
			authenticator = ClientIdentity.getInstance();
			// The user section is optional, but if it is present and rejected, the program returns
			// before any thread is built.
			if (config.has("user")) {
				if(!authenticator.configure(config.getJSONObject("user"))) {
					LogQ.debug(config.getJSONObject("user").toString());
					LogQ.o();
					return;
				}
			}

			JSONArray threadConfigs = null;
			try {
				threadConfigs = config.getJSONArray("thread");
			} catch (JSONException e) {
				LogQ.e(new LoggedException("getJSONArray thread error", e));
				LogQ.o();
				return;
			}
			threads = new Thread[threadConfigs.length()];

			// All threads are built before any starts, so one bad entry stops the program with
			// none running.
			for (int i = 0; i < threads.length; i++) {
				threads[i] = createThread(threadConfigs.getJSONObject(i));
				if (threads[i] == null) {
					LogQ.error("create thread  " + threads.length + " error "
							+ i + " " + threadConfigs.getJSONObject(i).toString());
					LogQ.o();
					return;
				}
			}
			for (int i = 0; i < threadConfigs.length(); i++) {
				// Daemon threads end with the JVM once main returns.
				threads[i].setDaemon(true);
				threads[i].start();
			}
			while (!Thread.interrupted()) {
				for (int i = 0; i < threads.length; i++) {
					// A dead or null slot is rebuilt from the same config entry; if building
					// fails, the slot stays null and is retried on the next pass, with the warning
					// logged each time.
					if (threads[i] == null || !threads[i].isAlive()) {
						threads[i] = createThread(threadConfigs.getJSONObject(i));
						if (threads[i] != null)
						{
							threads[i].setDaemon(true);
							threads[i].start();
						}
						LogQ.warn("Restart Thread " + i + " "
								+ threadConfigs.getJSONObject(i));
					}
				}
				// An interrupt during the sleep throws InterruptedException, which the outer catch
				// rethrows.
				Thread.sleep(10000);
			}
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public static void stopAll() {
		for (int i = 0; i < threads.length; i++) {
			StatsReport thread = (StatsReport) threads[i];
			if (thread != null) {
				thread.reset();
			}
		}
	}

	public static boolean updateAll(JSONObject config) {
		for (int i = 0; i < threads.length; i++) {
			StatsReport thread = (StatsReport) threads[i];
			if (thread != null) {
				thread.fillReport(config);
			}
		}
		return true;
	}

	public static Thread createThread(JSONObject config) {
		Thread thread = (Thread) ReflectUtils.newInstanceByName(config
				.getString("class"));
		if (thread != null) {
			// Returns null when reflection yields no instance or configure rejects the entry.
			if (((Configurable) thread).configure(config))
				return thread;
		}
		return null;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
