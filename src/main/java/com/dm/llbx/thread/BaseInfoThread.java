package com.dm.llbx.thread;

import android.content.Context;
import android.os.Handler;

import com.dm.codelib.utils.FileUtil;
import com.dm.codelib.utils.LOG;
import com.dm.llbx.common.App;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts its params to its path under the string resource dm_server_url and sends its handler what
 * 1 with the reply's text as obj, or what -1 when the server can't be reached or answers an error.
 */
public abstract class BaseInfoThread implements Runnable {
	protected Handler handler;
	protected Map<String, String> params;
	protected Context context;
	private String path;

	public BaseInfoThread(Handler handler, Map<String, String> params, Context context, String path) {
		this.handler = handler;
		this.params = params;
		this.context = context;
		this.path = path;
	}

	/** For the paged lists: asks for the given page. */
	public BaseInfoThread(Handler handler, Map<String, String> params, Context context, String path, int page) {
		this(handler, params, context, path);
		params.put("page", page + "");
	}

	@Override
	public void run() {
		String reply = null;
		try {
			reply = post();
			onReply(reply);
		} catch (IOException e) {
			LOG.v(path + ": " + e);
		}
		if (handler != null) {
			handler.obtainMessage(reply == null ? -1 : 1, reply).sendToTarget();
		}
	}

	/** Called on the pool thread with the reply's text. */
	protected void onReply(String reply) {
	}

	private String post() throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "utf-8"))
					.append('=').append(URLEncoder.encode(entry.getValue(), "utf-8"));
		}
		String server = context.getString(App.getIdByName(context, "string", "dm_server_url"));
		HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes("utf-8"));
		}
		if (connection.getResponseCode() >= 400) {
			throw new IOException("HTTP " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(FileUtil.readAll(in), "utf-8");
		}
	}
}
