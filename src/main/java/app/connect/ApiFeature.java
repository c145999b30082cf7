package app.connect;

import app.common.Feature;

/**
 * A {@link BaseFeature} that checks a {@link ClientConnection} and gives the {@link Feature}s it uses.
 */
public abstract class ApiFeature extends BaseFeature {

   public ApiFeature(int featureId) {
      super(featureId);
   }

   /**
    * Decides per updater; getFeatures gives the features for that same updater.
    */
   public abstract boolean shouldConnect(ClientConnection chartUpdater);

   public abstract Feature[] getFeatures(ClientConnection chartUpdater);
}
