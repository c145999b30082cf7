package app.connect;

import app.api.ResultListener;

/**
 *  A task holding a {@link ResultListener}.
 */
public final class ConnectionStatusTask extends BaseTask {
   public final ResultListener listener;

   /**
    * The listener is kept as given; null is not rejected here.
    */
   public ConnectionStatusTask(ResultListener listener) {
      super();
      this.listener = listener;
   }
}
