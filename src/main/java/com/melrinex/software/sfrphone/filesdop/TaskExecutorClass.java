/*
 * Runs caller-supplied work on the given ExecutorService and hands success results or caught
 * exceptions back by posting callbacks to the given Handler, so callbacks run on that Handler's
 * thread rather than the executor's. The overloads differ only in what comes back: nothing, a
 * computed value, only a log entry, or the outcome of scheduling a delayed post. shutdown blocks
 * the caller for up to three seconds while running tasks finish.
 */
package com.melrinex.software.sfrphone.filesdop;

import android.os.Handler;
import android.util.Log;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskExecutorClass {

  private static final String TAG = "TaskExecutor";
  private final ExecutorService executor;
  private final Handler handler;

  public TaskExecutorClass(ExecutorService executor, Handler handler) {
    this.executor = executor;
    this.handler = handler;
  }

  // Асинхронное выполнение без возвращаемого значения
  public void execute(Runnable backgroundTask, Runnable onSuccess, Consumer<Exception> onError) {
    executor.execute(() -> {
      try {
        backgroundTask.run();
        // onSuccess is posted only when backgroundTask returns normally; only Exception subclasses
        // reach onError, so an Error thrown by the task is not caught here.
        runOnUiThread(onSuccess);
      } catch (Exception e) {
        runOnUiThread(() -> onError.accept(e));
      }
    });
  }

  // Асинхронное выполнение с возвращаемым значением
  public <T> void execute(Callable<T> backgroundTask, Consumer<T> onSuccess, Consumer<Exception> onError) {
    executor.execute(() -> {
      try {
        T result = backgroundTask.call();
        // The result is passed as is, null included, to onSuccess on the Handler's thread.
        runOnUiThread(() -> onSuccess.accept(result));
      } catch (Exception e) {
        runOnUiThread(() -> onError.accept(e));
      }
    });
  }


  // Асинхронное выполнение без возвращаемого значения, ошибки только в лог
  public void execute(Runnable backgroundTask) {
    executor.execute(() -> {
      try {
        backgroundTask.run();

      } catch (Exception e) {
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Error in task", e);
      }
    });
  }
  // Отложенный запуск задачи через handler
  public void executeDelayed(Runnable backgroundTask, long milisek)
  {
    executor.execute(() -> {
      try {
        // Only the scheduling happens on the executor; backgroundTask itself later runs on the
        // Handler's thread.
        handler.postDelayed(backgroundTask,milisek);
      } catch (Exception e) {

        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Error in task", e);
      }
    });
  }
  // Отложенный запуск задачи с вызовом колбэков
  public <T> void executeDelayedPost(Runnable backgroundTask, Consumer<Boolean> onSuccess, Consumer<Exception> onError,long milisek)
  {
    executor.execute(() -> {
      try {
       // The boolean is postDelayed's report of whether the task was queued, so onSuccess fires
       // before the task has run.
       boolean result= handler.postDelayed(backgroundTask,milisek);
        runOnUiThread(() -> onSuccess.accept(result));
      } catch (Exception e) {
        runOnUiThread(() -> onError.accept(e));
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Error in task", e);
      }
    });
  }



  // Выполнение в потоке handler
  private void runOnUiThread(Runnable action) {
    handler.post(action);
  }


  public void shutdown() {
    executor.shutdown();
    try {
      // New tasks are refused first; whatever is still running after the wait is interrupted. An
      // interrupt during the wait forces shutdown too and sets the caller's interrupt flag again.
      if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
        executor.shutdownNow();
      }
    } catch (InterruptedException e) {
      executor.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }
}
