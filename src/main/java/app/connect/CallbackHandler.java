/*
 * Runs pending-result work on the thread of the Looper given to the constructor, so tasks and
 * timeouts posted from other threads are handled there, one message at a time in queue order.
 */
package app.connect;

import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import app.api.PendingTask;
import app.api.TaskResult;
import app.ipc.MessageHandler;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 *  {@link MessageHandler} that handles callback and result messages of {@link BasePendingResult}s.
 */
public final class CallbackHandler extends MessageHandler {
   public CallbackHandler(Looper looper) {
      super(looper);
   }

   @Override
   public final void handleMessage(Message message) {
      // what 1 runs a PendingTask from a Pair, 2 delivers Status.RESULT_TIMEOUT to the pending result, and
      // anything else is only logged.
      switch (message.what) {
         case 1 :
            Pair pair = (Pair) message.obj;
            PendingTask pendingTask = (PendingTask) pair.first;
            TaskResult taskResult = (TaskResult) pair.second;
            try {
               // A RuntimeException from the task is rethrown unchanged, so it leaves
               // handleMessage and propagates to the Looper instead of being swallowed.
               pendingTask.execute();
            } catch (RuntimeException e) {
               ResultGuard guard = BasePendingResult.resultGuard;
               throw e;
            }
            break;
         case 2 :
            ((BasePendingResult) message.obj).forceFailureUnlessReady(Status.RESULT_TIMEOUT);
            break;
         default :
            int what = message.what;
            // 45 is only the starting capacity; StringBuilder grows as needed if the number makes
            // the message longer.
            StringBuilder stringBuilder = new StringBuilder(45);
            stringBuilder.append("Don't know how to handle message: ");
            stringBuilder.append(what);
            // The fresh Exception is passed only so that Log.wtf records a stack trace of where
            // the unknown message was handled.
            Exception exception = new Exception();
            Log.wtf("BasePendingResult", stringBuilder.toString(), exception);
      }
   }
}
