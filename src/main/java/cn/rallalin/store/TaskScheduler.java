/*
 * Keeps one-shot tasks in a TaskDatabase and turns each due task into an ordered broadcast to this
 * app's own package. saveTask writes the task with a count of 1. When its trigger is under five
 * minutes away, it also posts a main-thread runnable through scheduleTask; later tasks are picked
 * up by rescheduleTasks, which refreshTasks runs on a background executor after processDueTasks
 * has broadcast the rows the due-task query returns. The runnable rereads its record when it
 * fires, so a deleted or already delivered task is skipped. The singleton comes from getInstance,
 * and cancelTask, addTask, cancelStoredTasks and rescheduleTasks synchronize on that instance.
 */
package cn.rallalin.store;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.jiguang.api.JCoreInterface;
import cn.sdk.core.ActionType;
import cn.sdk.core.util.AlarmUtils;
import cn.sdk.core.log.Logger;
import cn.sdk.core.data.TaskDatabase;
import cn.sdk.core.data.TaskItem;
import cn.sdk.core.data.TaskRecord;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskScheduler {
    /**
     * Lookup table filled by the static block and read by fixed index throughout the class, for
     * log tags and messages, the broadcast action, extra keys and the permission suffix.
     */
    private static final String[] strings;
    /**
     * Guards only the second null check in getInstance; it is a different monitor from the
     * instance lock taken by the synchronized methods.
     */
    private static final Object lock;
    /**
     * Single thread, so jobs queued by refreshTasks run one after another in submission order.
     */
    private static ExecutorService executor;
    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully constructed object.
     */
    private static volatile TaskScheduler instance = null;
    /**
     * Bound to the main looper in the constructor, so every runnable from scheduleTask runs on the
     * main thread, outside the instance lock.
     */
    private Handler handler = null;
    private Context context;
    private String packageName;

    static {
        // Decodes each entry into the same index of the table and interns it; this runs once at
        // class load, before any instance exists.
        String[] decoded = new String[31];
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int position = 0;
            // XOR with a rotating five-value key; the first character is decoded before the length check
            do {
                int key;
                switch (position % 5) {
                    case 1:
                        key = 102;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 110;
                        break;
                    case 4:
                        key = 87;
                        break;
                    default:
                        key = 6;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        executor = Executors.newSingleThreadExecutor();
        lock = new Object();
    }

    private TaskScheduler(Context context) {
        this.context = null;
        this.packageName = "";
        Logger.debug(strings[0], strings[7]);
        this.handler = new Handler(Looper.getMainLooper());
        this.context = context;
        // The cached package name becomes the broadcast category and the prefix of the required
        // receiver permission.
        this.packageName = this.context.getPackageName();
    }

    /**
     * Only the first call constructs the singleton, so the context passed then is the one kept;
     * later context arguments are ignored here.
     */
    public static TaskScheduler getInstance(Context context) {
        Logger.debug(strings[0], strings[15]);
        if (TaskScheduler.instance == null) {
            synchronized (lock) {
                if (TaskScheduler.instance == null) {
                    TaskScheduler.instance = new TaskScheduler(context);
                }
            }
        }
        return TaskScheduler.instance;
    }

    /**
     * A zero or negative delay, as for an overdue task, posts the check to run as soon as the main
     * queue reaches it. Each call posts a separate runnable, so scheduling one id twice makes it
     * check twice.
     */
    private synchronized void scheduleTask(long id, long delay) {
        Runnable main;
        Logger.debug(strings[0], strings[3]);
        if (this.handler != null) {
            main = new Runnable() {
                private final String[] strings;

                {
                    String[] decoded = new String[6];
                    String[] encoded = {"", "", "", "", "", ""};
                    for (int index = 0; index < encoded.length; index++) {
                        char[] chars = encoded[index].toCharArray();
                        int length = chars.length;
                        int position = 0;
                        // XOR with a rotating five-value key; the first character is decoded before the length check
                        do {
                            int key;
                            switch (position % 5) {
                                case 1:
                                    key = 124;
                                    break;
                                case 2:
                                    key = 100;
                                    break;
                                case 3:
                                    key = 1;
                                    break;
                                case 4:
                                    key = 68;
                                    break;
                                default:
                                    key = 25;
                                    break;
                            }
                            chars[position] = (char) (chars[position] ^ key);
                            position++;
                        } while (position < length);
                        decoded[index] = new String(chars).intern();
                    }
                    strings = decoded;
                }

                @Override
                public final void run() {
                    try {
                        // Reads the record again at run time rather than using state captured when
                        // posted, so a task deleted by cancelTask meanwhile yields null and
                        // nothing happens.
                        TaskDatabase database = TaskDatabase.getInstance(TaskScheduler.this.context);
                        TaskRecord record = database.findTask(id, 0);
                        if (record != null) {
                            // Stays 1 only when the stored status is already 1; that path falls
                            // through and rewrites the row with count 0 and status 1.
                            int status = 1;
                            if (record.getStatus() == 1) {
                                Logger.debug(strings[3], strings[2]);
                            } else if (record.getCount() > 1) {
                                Logger.debug(strings[3], strings[1]);
                                database.updateTask(record.getId(), record.getCount() - 1, 0, 0, record.getContent(), record.getTriggerTime(), record.getAddTime());
                                return;
                            } else if (record.getCount() == 1) {
                                Logger.debug(strings[3], strings[5]);
                                long currentTimeMillis = System.currentTimeMillis();
                                // If the stored trigger is still ahead, as when saveTask replaced
                                // it after this runnable was posted, the row is left unchanged so
                                // rescheduleTasks can post it again later.
                                if (record.getTriggerTime() > currentTimeMillis) {
                                    Logger.debug(strings[3], strings[1]);
                                    return;
                                }
                                TaskScheduler.this.sendTaskBroadcast(TaskScheduler.this.context, record.getContent(), TaskScheduler.this.packageName, "");
                                // Count 0 with status 0 marks the task delivered; any later run
                                // for this id lands in the final else branch and does nothing.
                                status = 0;
                            } else {
                                Logger.debug(strings[3], strings[0]);
                                return;
                            }
                            database.updateTask(record.getId(), 0, status, 0, record.getContent(), record.getTriggerTime(), record.getAddTime());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Catching here keeps a database error from propagating out of the main
                        // looper.
                        Logger.error(strings[3], strings[4] + e.getMessage());
                    }
                }
            };
            if (delay <= 0) {
                Logger.debug(strings[0], strings[2]);
                this.handler.post(main);
            }
            else {
                Logger.debug(strings[0], strings[1] + delay);
                this.handler.postDelayed(main, delay);
            }
        }
    }

    /**
     * The vendor parameter carries the task content. The broadcast is ordered and reaches only
     * receivers holding the package name plus a fixed permission suffix whose filters also declare
     * the package name as a category.
     */
    private void sendTaskBroadcast(Context context, String vendor, String packageName, String method) {
        Logger.debug(strings[0], strings[19]);
        Intent intent = new Intent(strings[16]);
        intent.putExtra(strings[22], method);
        intent.putExtra(strings[17], packageName);
        intent.putExtra(strings[20], vendor);
        intent.putExtra(strings[21], 1);
        intent.addCategory(packageName);
        context.sendOrderedBroadcast(intent, packageName + strings[18]);
        Logger.debug(strings[0], strings[23]);
    }

    /**
     * Upserts the task with count 1, status 0 and the current time as add time, and returns true
     * whether or not the write succeeded.
     */
    private synchronized boolean saveTask(Context context, TaskItem taskItem) {
        long taskId;
        Logger.info(strings[0], strings[30]);
        long currentTimeMillis = System.currentTimeMillis();
        long delay = taskItem.getTriggerTime() - currentTimeMillis;
        // Connectivity only affects logging; the task is stored either way.
        if (DeviceUtils.isConnected(context)) {
            Logger.debug(strings[0], strings[29]);
        }
        taskId = taskItem.getId();
        try {
            TaskDatabase database = TaskDatabase.getInstance(context);
            if (database.findTask(taskId, 0) != null) {
                database.updateTask(taskId, 1, 0, 0, taskItem.getContent(), taskItem.getTriggerTime(), currentTimeMillis);
            }
            else {
                database.insertTask(taskId, 1, 0, 0, taskItem.getContent(), taskItem.getTriggerTime(), currentTimeMillis);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.error(strings[0], strings[5] + e.getMessage());
        }
        // Past triggers also pass this test. A trigger 2 minutes ahead gives 120000 and is posted
        // now; one 10 minutes ahead gives 600000 and waits for rescheduleTasks.
        if (delay < 300000) {
            scheduleTask(taskItem.getId(), delay);
        }
        return true;
    }

    /**
     * Broadcasts each row the due-task query returns and rewrites it with count 0 and status 0. An
     * exception ends the loop and leaves the remaining rows unmarked for the next refresh; the
     * cursor and database close in finally.
     */
    private synchronized void processDueTasks(Context context) {
        Cursor cursor;
        Logger.debug(strings[0], strings[14]);
        TaskDatabase database = TaskDatabase.getInstance(context);
        if (database.open(false)) {
            cursor = null;
            try {
                cursor = database.queryDueTasks(1, System.currentTimeMillis());
                if (cursor.moveToFirst()) {
                    do {
                        TaskRecord record = TaskDatabase.readRecord(cursor);
                        if (record != null) {
                            sendTaskBroadcast(context, record.getContent(), this.packageName, "");
                            database.updateTask(record.getId(), 0, 0, 0, record.getContent(), record.getTriggerTime(), record.getAddTime());
                        }
                    } while (cursor.moveToNext());
                }
            }
            catch (Exception e) {
                Logger.warn(strings[0], strings[13] + e.getMessage());
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
                database.close(false);
            }
        }
        else {
            Logger.error(strings[0], strings[12]);
        }
    }

    /**
     * Deletes the row and cancels the alarm keyed by the id narrowed to int, which keeps only its
     * low 32 bits; the alarm uses the stored context, not the argument. An already posted handler
     * runnable stays queued but finds no row and exits. Returns false when no row exists or on any
     * exception.
     */
    public final synchronized boolean cancelTask(Context context, long taskId) {
        Logger.info(strings[0], strings[4]);
        try {
            TaskDatabase database = TaskDatabase.getInstance(context);
            TaskRecord record = database.findTask(taskId, 0);
            if (record != null) {
                Logger.debug(strings[0], strings[6] + record.getCount());
                database.deleteTask(taskId);
                AlarmUtils.cancel(this.context, (int) taskId);
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.error(strings[0], strings[5] + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * With direct true the task is stored and scheduled in this process. Otherwise it is packed
     * into a Bundle for JCoreInterface.sendAction and nothing is stored here. Both paths return
     * true.
     */
    public final synchronized boolean addTask(Context context, TaskItem taskItem, boolean direct) {
        if (direct) {
            saveTask(context, taskItem);
            return true;
        }
        Bundle bundle = new Bundle();
        bundle.putString(strings[10], strings[9]);
        bundle.putInt(strings[11], 6);
        bundle.putSerializable(strings[8], taskItem);
        JCoreInterface.sendAction(context, ActionType.TARGET, bundle);
        return true;
    }

    /**
     * Cancels the alarm of every stored task id but leaves the rows and any posted handler
     * runnables in place.
     */
    public final synchronized void cancelStoredTasks(Context context) {
        int[] taskIds;
        Logger.info(strings[0], strings[25]);
        taskIds = TaskDatabase.getInstance(context).getTaskIds();
        if (taskIds != null && taskIds.length > 0) {
            Logger.debug(strings[0], strings[24]);
            for (int taskId : taskIds) {
                AlarmUtils.cancel(this.context, taskId);
            }
        }
    }

    /**
     * Posts a handler check for each row the upcoming-task query returns for now and a 300000 ms
     * window, with delay equal to trigger minus now, so an overdue row runs at once. Cursor and
     * database close on success, Exception and Error alike; Errors are rethrown after cleanup,
     * while Exceptions are only logged.
     */
    public final synchronized void rescheduleTasks(Context context) {
        Cursor cursor = null;
        Logger.debug(strings[0], strings[27]);
        TaskDatabase database = TaskDatabase.getInstance(context);
        if (database.open(false)) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                cursor = database.queryUpcomingTasks(currentTimeMillis, 300000L);
                if (cursor.moveToFirst()) {
                    do {
                        TaskRecord record = TaskDatabase.readRecord(cursor);
                        if (record != null) {
                            scheduleTask(record.getId(), record.getTriggerTime() - currentTimeMillis);
                        }
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                    database.close(false);
                } else {
                    database.close(false);
                }
            } catch (Exception e) {
                Logger.error(strings[0], strings[28] + e);
                if (cursor != null) {
                    cursor.close();
                    database.close(false);
                } else {
                    database.close(false);
                }
            } catch (Error error) {
                if (cursor != null) {
                    cursor.close();
                }
                database.close(false);
                throw error;
            }
        } else {
            Logger.error(strings[0], strings[12]);
        }
    }

    /**
     * Returns immediately. The executor thread then marks and broadcasts due rows before posting
     * upcoming ones, and jobs from repeated calls never overlap.
     */
    public final void refreshTasks(Context context) {
        Logger.debug(strings[0], strings[26]);
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                TaskScheduler.this.processDueTasks(context);
                TaskScheduler.this.rescheduleTasks(context);
            }
        });
    }
}
