/*
 * Keeps a process-wide stack of open activities behind a lazily created singleton, so any code can
 * finish one activity, every activity of a class, all but one class, or all of them. Activities
 * are pushed without duplicates. finishActivity and finishAll also remove the entries they finish,
 * while finishTopActivity and finishOthers only call finish. isTopActivity asks the system task
 * list rather than this stack.
 */
package com.ralmerex.chotel.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.ralmerex.chotel.base.MyApplication;

import java.util.Stack;

/**
 * activity应用程序栈
 * 
 */
public class ActivityStack {
	/**
	 * Static, so every caller shares one stack; it is created in getInstance, and again in push if
	 * it is still null.
	 */
	private static Stack<Activity> activities;
	private static ActivityStack instance;

	private ActivityStack() {
	}

	/**
	 * 单一实例
	 */
	public static synchronized ActivityStack getInstance() {
		if(instance == null) {
			instance = new ActivityStack();
			activities = new Stack<Activity>();
		}

		return instance;
	}

	/**
	 * 添加Activity到栈
	 */
	public void push(Activity activity) {
		if(activities == null) {
			activities = new Stack<Activity>();
		}

		if(!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	/**
	 * 获取栈顶Activity（堆栈中最后一个压入的）
	 */
	public Activity getTopActivity() {
		// lastElement throws NoSuchElementException on an empty stack, so an activity must have
		// been pushed first.
		return activities.lastElement();
	}

	/**
	 * 结束栈顶Activity（堆栈中最后一个压入的）
	 */
	public void finishTopActivity() {
		try {
			Activity activity = activities.lastElement();
			if(activity != null) {
				activity.finish();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 结束指定的Activity
	 */
	public void finishActivity(Activity activity) {
		if(activity != null) {
			activities.remove(activity);
			activity.finish();
		}
	}

	/** 结束指定类名的Activity */
	public void finishActivitiesOf(Class<?> cls) {
		// Walks from the top down so that removing index i in finishActivity does not shift the
		// entries still to be visited.
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i) != null && activities.get(i).getClass().equals(cls)) {
				finishActivity(activities.get(i)); 
				CommonUtils.logMessage(">>>>"+i);
			}
		}
	}
	
	// 结束指定类名的Activity外的所有Activity
	public void finishOthers(Class<?> cls) {
		int len = activities.size();
		for (int i = 0; i < len; i++) {
			if (activities.get(i) != null && !activities.get(i).getClass().equals(cls)) {
				activities.get(i).finish();
			}
		}
	}

	/**
	 * 结束所有Activity
	 */
	public void finishAll() {
		if (activities == null || activities.size() == 0){
			return;
		}
		
		final int len = activities.size();
		for (int i = 0; i < len; i++) {
			if (activities.get(i) != null) {
				activities.get(i).finish();
			}
		}

		activities.clear();
	}

	/**
	 * 检测栈顶是否存在指定名称Activity
	 */
	public boolean isTopActivity(Class<?> cl) {
		ActivityManager aManager = (ActivityManager) MyApplication.getInstance().getSystemService(
				Context.ACTIVITY_SERVICE);
		// Reads only the first running task and compares full class names, so a subclass of cl
		// does not match.
		if(aManager.getRunningTasks(1).get(0).topActivity.getClassName().equals(cl.getName())) {
			return true;
		}

		return false;
	}
}
