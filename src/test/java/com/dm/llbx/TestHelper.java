package com.dm.llbx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import adserver.AdServer;
import com.dm.host.ResidentService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The ad-server stand-in, started once on its port, and waits that let the main looper run. */
public class TestHelper {
	private static HttpServer server;

	public static void startServer() throws IOException {
		if (server == null) {
			server = AdServer.start(8765);
		}
	}

	public static void stopServer() {
		server.stop(0);
		server = null;
	}

	/**
	 * In the stand-in's place until stopServer: a server that answers every fetch with reply, and
	 * each picture with 404. Gives the count of pictures asked for.
	 */
	public static AtomicInteger serveOnly(String reply) throws IOException {
		stopServer();
		AtomicInteger pictures = new AtomicInteger();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", exchange -> {
			byte[] body = reply.getBytes("utf-8");
			if (exchange.getRequestURI().getPath().startsWith("/img/")) {
				pictures.incrementAndGet();
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return pictures;
	}

	/** Runs the main looper, its clock going with real time, until the condition holds or 8 s pass. */
	public static boolean waitFor(BooleanSupplier condition) {
		return waitFor(condition, 8000);
	}

	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return true;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/** Hands each intent started for ResidentService to one running service, as Android does. */
	public static ServiceController<ResidentService> runStartedServices(ServiceController<ResidentService> service) {
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null;) {
			if (service == null) {
				service = Robolectric.buildService(ResidentService.class).create();
			}
			service.withIntent(intent).startCommand(0, 1);
		}
		return service;
	}
}
