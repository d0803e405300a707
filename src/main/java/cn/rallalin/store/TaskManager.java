/*
 * Keeps a process-wide registry of pending tasks keyed by id and delivers each task's outcome,
 * either straight to the task's callback or as a broadcast limited to this app's package. addTask
 * first drops tasks older than 20 seconds and then stores the new one. register installs a dynamic
 * receiver for two actions. dispatch either calls the callback and removes the task, or broadcasts
 * the invoke type, error code and task id. onReceive removes the task, applies any result extras,
 * notifies the callback and then tries to unregister the receiver once no tasks remain.
 * parseResult reads the same extras but returns them as a TaskResult.
 */
package cn.rallalin.store;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import cn.sdk.service.ActionType;
import cn.sdk.service.log.Logger;
import cn.sdk.service.model.AlarmUtils;
import cn.sdk.service.model.PendingTask;
import cn.sdk.service.model.TaskResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskManager {
    private volatile static TaskManager instance = null;
    /**
     * Filled once by the static block. Entries serve as log text, intent extra keys and action
     * names, and index 2 is the tag for every log call in this class.
     */
    private static final String[] STRINGS;
    /**
     * Created in the static initializer, so it exists before the first getInstance call can lock
     * on it.
     */
    private static final Object lock;

    private ConcurrentHashMap<Long, PendingTask> tasks = new ConcurrentHashMap<Long, PendingTask>(); // 请求任务id和调用任务集合
    /**
     * Lets the synchronized register and unregister skip a second registration, or an
     * unregistration when nothing is registered.
     */
    private AtomicBoolean registered = new AtomicBoolean(false);
    /**
     * Reused by later register calls and set back to null after a successful unregister.
     */
    private TaskReceiver receiver;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        // Entries are decoded index by index, so STRINGS[n] always comes from encoded[n].
        for (int n = 0; n < encoded.length; n++) {
            decoded[n] = decode(encoded[n]);
        }
        STRINGS = decoded;
        lock = new Object();
    }

    // 还原字符串表的异或混淆
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            // The key repeats every five characters, chosen by position; for example position 7
            // gives 7 % 5 = 2, so key 14.
            switch (n % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        // Interning makes equal decoded strings share a single instance.
        return new String(chars).intern();
    }

    private TaskManager() {

    }

    private PendingTask getTask(long taskId) {
      return tasks.get(taskId);
    }

    // 同步锁的方式实现单例模式
    public static TaskManager getInstance()  {
        if (instance == null) {
            synchronized (lock) {
                // The second check under the lock stops two threads that both saw null from each
                // creating an instance; volatile makes the finished object visible to threads that
                // skip the lock.
                if (instance == null)
                    instance = new TaskManager();
            }
        }
        return instance;
    }

    /**
     * 获取任务服务列表中的第一项
     */
    private static String firstItem(PendingTask task) {
        // Returns null for a null task, for null or empty services, or when reading them throws.
        String name = null;
        if (task == null) {
            Logger.info(STRINGS[2], STRINGS[28]);
            return name;
        }

        try {
            if (task.services != null && task.services.size() > 0) {
                // Which element counts as first follows the collection's iteration order; for the
                // HashSets assigned in this class that is hash order, not insertion order.
                name = (String) task.services.toArray()[0];
            }
        } catch (Throwable e) {
            Logger.debug(STRINGS[2], STRINGS[29] + e);
        }

        return name;
    }

    /**
     * 服务超时任务的处理
     */
    private void expireTask(Context context, long taskId) {
        Logger.verbose(STRINGS[2], STRINGS[30] + taskId);
        // A task already removed by a result or an earlier timeout is only logged, so it is never
        // reported twice.
        PendingTask task = getTask(taskId);
        if (task == null) {
            Logger.info(STRINGS[2], STRINGS[11] + taskId);
        } else {
            notifyCallback(task, AlarmUtils.TaskStatus.TIMEOUT);
            removeTask(taskId);
        }
    }


    /**
     * 通知调用端
     */
    private static void notifyCallback(PendingTask task, int status) {
        Logger.debug(STRINGS[2], STRINGS[16] + status + STRINGS[18] + task);
        // Only invokeType 0 tasks have an in-process callback; for the other types this call only
        // logs.
        if (task.invokeType == 0) {
            if (task.callback != null) {
                task.callback.onResult(status, task.content, task.services);
            }
        } else {
            Logger.info(STRINGS[2], STRINGS[17]);
        }
    }


    private void removeTask(long taskId) {
        tasks.remove(taskId);
    }

	private void expireTasks(Context context) {
        if (tasks != null && !tasks.isEmpty()) {
            long EXPIRES_TIME = 20 * 1000; // 超时时间20秒

            // Ids are gathered in one pass and expired in a second, so callbacks and removals run
            // outside the iteration over entries.
            List<Long> expiredTasks = new ArrayList<Long>();
            Set<Map.Entry<Long, PendingTask>> entries = tasks.entrySet();
            for (Map.Entry<Long, PendingTask> entry : entries) {
                if (entry.getValue().isExpired(EXPIRES_TIME)) {
                    expiredTasks.add(entry.getKey());
                }
            }

            for (Long taskId : expiredTasks) {
                Logger.info(STRINGS[2], STRINGS[23] + taskId);
                expireTask(context, taskId);
            }
        }
    }

	/**
	 * Synchronized with register so the two never race on the flag and the receiver. Expiring
	 * tasks first stops timed-out tasks from keeping the receiver alive.
	 */
	private synchronized void unregister(Context context) {
        // 先剔除超时任务
        expireTasks(context);

        if (registered.get() && tasks != null && tasks.isEmpty()) {
            try {
                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                    receiver = null;
                }
            } catch (IllegalArgumentException e) {
                Logger.debug(STRINGS[2], STRINGS[4], e);
            } catch (Exception e) {
                Logger.debug(STRINGS[2], STRINGS[3], e);
            }

            // Cleared even when unregistering threw, so the next register call registers again.
            registered.set(false);
            Logger.verbose(STRINGS[2], STRINGS[0]);
        } else {
            Logger.verbose(STRINGS[2], STRINGS[1]);
        }
    }

    /**
     * Parse result data from Intent (服务上报结果)
     */
    public final TaskResult parseResult(Intent intent) {
        // 先解析请求任务id
        long taskId = intent.getLongExtra(STRINGS[13], -1);
        int code = intent.getIntExtra(STRINGS[5], 0);
        Logger.verbose(STRINGS[2], STRINGS[12] + code + STRINGS[15] + taskId);

        // 根据taskId从tasks中获取对应PendingTask
        PendingTask task = getTask(taskId);
        if (task == null) {
            Logger.info(STRINGS[2], STRINGS[11] + taskId);
            return null;
        }

        // 移除请求任务记录
        TaskManager.getInstance().removeTask(taskId);
        boolean shouldThirdPartyPush = false;
        // Extras are read only when code is 0. On any other code the task's stored services and
        // content are returned unchanged.
        if (intent != null && code == 0) {
            try {
                // For taskType 5, invokeType 1 replaces services with the reported failure list,
                // and keeps them when the list is absent. invokeType 2 replaces content with the
                // string extra. For taskType 6, only the push flag is read.
                if (task.taskType == 5) {
                    if (task.invokeType == 1) {
                        ArrayList<String> failedList = intent.getStringArrayListExtra(STRINGS[9]);
                        if (failedList == null) {
                            // OK
                        } else {
                            task.services = new HashSet<String>(failedList);
                            Logger.debug(STRINGS[2], STRINGS[6] + task.services);
                        }
                    } else if (task.invokeType == 2) {
                        String postResult = intent.getStringExtra(STRINGS[7]);
                        task.content = postResult;
                        Logger.debug(STRINGS[2], STRINGS[14] + task.services);
                    }
                } else if (task.taskType == 6) {
                    shouldThirdPartyPush = intent.getBooleanExtra(STRINGS[10], false);
                }
            } catch (Throwable e) {
                Logger.debug(STRINGS[2], STRINGS[8] + e);
            }
        }

        TaskResult result = new TaskResult();
        result.setCode(code);
        result.setTarget(task.target);

        // For invokeType 1 with taskType 6, target becomes the first service and the push fields
        // are set, with no services attached. Any other invokeType 1 task carries its services,
        // and every other invokeType carries content. For example, invokeType 2 with code 0
        // returns the content string taken from the extra.
        if (task.invokeType == 1) {
            if (task.taskType == 6) {
                result.setTarget(firstItem(task)); // 取出一个服务名
                result.setPushed(shouldThirdPartyPush);
                result.setPushTask(true);
                return result;
            }
            result.setServices(task.services); // 取出服务失败列表
        } else {
            result.setContent(task.content);
        }
        return result;
    }

    public final synchronized void register(Context context) {
        // Registration happens at most once until unregister clears the flag. addTask never calls
        // this, so callers must register themselves for broadcasts to arrive.
        if (!registered.get()) {
            try {
                IntentFilter filter = new IntentFilter();
                filter.addCategory(ActionType.CATEGORY);
                filter.addAction(STRINGS[27]);
                // onReceive treats the STRINGS[27] action as a timeout and any other action as a
                // result.
                filter.addAction(STRINGS[24]);
                receiver = (receiver == null) ? new TaskReceiver() : receiver;
                // Android 13 added the exported flag. RECEIVER_NOT_EXPORTED limits delivery to
                // broadcasts sent by this app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter);
                }

                // Set only after registration succeeds, so a failed attempt is retried on the next
                // call.
                registered.set(true);
            } catch (Exception e) {
                Logger.error(STRINGS[2], STRINGS[25] + e.getMessage());
            }
        } else {
            Logger.debug(STRINGS[2], STRINGS[26]);
        }
    }

    /**
     * 分发任务结果到本地回调，或通过广播发给本应用的其他进程
     */
    public final void dispatch(Context context, int errorCode, long taskId, PendingTask task) {
        if (task == null) {
            return;
        }
        // On the broadcast path the task stays in tasks. It is removed when a result for its id
        // reaches onReceive or parseResult, or when it expires.
        if (task.invokeType != 0) {
            try {
                Logger.debug(STRINGS[2], STRINGS[20]);

                /**
                 * 广播Intent设置：
                 *    1、category匹配;
                 *    2、指定action;
                 *    3、指定package只有自己的进程才接收;
                 *    4、携带调用类型、错误码和任务ID
                 */
                Intent intent = new Intent();
                intent.addCategory(ActionType.CATEGORY);
                intent.setAction(STRINGS[21]);
                // Naming the package keeps the broadcast inside this app, including its other
                // processes.
                intent.setPackage(context.getPackageName());

                // invokeType 1 is sent as 1, and every other nonzero type is sent as 2.
                if (task.invokeType == 1) {
                    intent.putExtra(STRINGS[19], 1);
                } else {
                    intent.putExtra(STRINGS[19], 2);
                }
                intent.putExtra(STRINGS[5], errorCode);
                // onReceive(Context, Intent) and parseResult read these two extras back, with -1
                // and 0 as defaults.
                intent.putExtra(STRINGS[13], taskId);

                context.sendBroadcast(intent);
            } catch (Throwable e) {
                Logger.warn(STRINGS[2], STRINGS[22] + e.getMessage());
                return;
            }
        } else {
            // The task is removed only after its callback runs. A task with no callback stays in
            // the map until it expires.
            if (task.callback != null) {
                task.callback.onResult(errorCode, task.content, task.services);
                removeTask(taskId);
            } else {
                return; // No need unregister
            }
        }
    }

    /**
     * 处理接收到的任务广播
     */
    public final void onReceive(Context context, long taskId, int errorCode, Intent intent) {

        Logger.verbose(STRINGS[2], STRINGS[32] + taskId + STRINGS[31] + TaskManager.getInstance().tasks);

        // This branch reports TIMEOUT through expireTask instead of using the received error code.
        if (STRINGS[27].equals(intent.getAction())) {
            expireTask(context, taskId);
        } else {
            // 做一些必要的处理并通知调用端结果
            Logger.verbose(STRINGS[2], STRINGS[33] + errorCode + STRINGS[15] + taskId);

            // 根据taskId从tasks中获取对应PendingTask
            PendingTask task = getTask(taskId);
            if (task == null) {
                Logger.info(STRINGS[2], STRINGS[11] + taskId);
            } else {
                // 移除请求任务记录
                TaskManager.getInstance().removeTask(taskId);
                if (intent != null) {
                    try {
                        // Same extras handling as parseResult, except that here it runs whatever
                        // the error code is.
                        if (task.taskType == 5) {
                            if (task.invokeType == 1) {
                                ArrayList<String> failedList = intent.getStringArrayListExtra(STRINGS[9]);
                                if (failedList == null) {
                                    // OK
                                } else {
                                    task.services = new HashSet<String>(failedList);
                                    Logger.debug(STRINGS[2], STRINGS[6] + task.services);
                                }
                            } else if (task.invokeType == 2) {
                                String postResult = intent.getStringExtra(STRINGS[7]);
                                task.content = postResult;
                                Logger.debug(STRINGS[2], STRINGS[14] + task.services);
                            }
                        } else if (task.taskType == 6) {
                            intent.getBooleanExtra(STRINGS[10], false);
                        }
                    } catch (Throwable e) {
                        Logger.debug(STRINGS[2], STRINGS[8] + e);
                    }
                }

                // The received error code becomes the callback status, and only invokeType 0 tasks
                // reach a callback.
                notifyCallback(task, errorCode);
            }
        }
        // 尝试注销动态注册的广播接收器
        // 如果所有任务已结束则注销
        unregister(context);
    }

    /**
     * 从广播中取出任务id和错误码后处理（TaskReceiver调用）
     */
    final void onReceive(Context context, Intent intent) {
        // Unpacks the id and code the same way parseResult does, with defaults -1 and 0.
        onReceive(context, intent.getLongExtra(STRINGS[13], -1), intent.getIntExtra(STRINGS[5], 0), intent);
    }

    /**
     * 添加一个请求任务
     */
    public final void addTask(Context context, Long taskId, PendingTask task) {
    	// 超时剔除
        expireTasks(context);
        // 添加任务
        tasks.put(taskId, task);
    }
}
