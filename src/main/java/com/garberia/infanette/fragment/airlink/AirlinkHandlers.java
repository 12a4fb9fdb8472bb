/*
 * Process-wide holder that lets the separate airlink steps reach one another's Handlers. Each step
 * registers its Handler through a setter, and other code fetches it and posts to it with
 * sendMessage. getInstance creates the single instance on its first call, then returns that same
 * object. It also overwrites the static context with every caller's argument.
 */
package com.garberia.infanette.fragment.airlink;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * 保存 airlink 各流程所用 Handler 的单例
*/
public class AirlinkHandlers {
	/**
	 * Each handler stays null until its setter runs and keeps its value across getInstance calls
	 * until replaced.
	 */
	private Handler connectHandler;
	private Handler searchHandler;
	private Handler configHandler;
	private Handler linkHandler;
	private static Context context;
	private static AirlinkHandlers instance = null;

	private AirlinkHandlers() {
		super();
	
	}

	/**
	 *
	 * 获取单例
	 * 
	 * @return
	 */
	public static AirlinkHandlers getInstance(Context c) {
		context = c;
		// Only the first call constructs the object, so handlers registered earlier remain visible
		// to every later caller.
		if (instance == null) {
			instance = new AirlinkHandlers();
		}
		return instance;
	}

	public Handler getConnectHandler() {
		return connectHandler;
	}

	public void setConnectHandler(Handler connectHandler) {
		this.connectHandler = connectHandler;
	}

	public Handler getSearchHandler() {
		return searchHandler;
	}

	public void setSearchHandler(Handler searchHandler) {
		this.searchHandler = searchHandler;
	}

	/**
	 * @return the configHandler
	 */
	public Handler getConfigHandler() {
		return configHandler;
	}

	/**
	 * @param configHandler
	 *            the configHandler to set
	 */
	public void setConfigHandler(Handler configHandler) {
		this.configHandler = configHandler;
	}

	/**
	 * @return the linkHandler
	 */
	public Handler getLinkHandler() {
		return linkHandler;
	}

	/**
	 * @param linkHandler
	 *            the linkHandler to set
	 */
	public void setLinkHandler(Handler linkHandler) {
		this.linkHandler = linkHandler;
	}

	/**
	 *
	 * 发送消息
	 * 
	 * @param what
	 * @param handler
	 * @param obj
	 */
	public static void sendMessage(int what, Handler handler, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		// With a null handler the message is silently dropped, so sending to a step that has not
		// registered its Handler does nothing.
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

}
