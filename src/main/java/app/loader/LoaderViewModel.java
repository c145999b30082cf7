/*
 * Holds the loaders map for LoaderManagerImpl inside a ViewModel, so the map lives as long as the
 * ViewModelStore that owns it.
 */
package app.loader;

import java.util.Objects;

import androidx.lifecycle.ViewModel;

import collection.IntKeyMap;

import factory.ModelFactory;

public final class LoaderViewModel extends ViewModel {
   public static final ModelFactory FACTORY = new ModelFactory(1);
   /**
    * The map's public size, keys and values fields are read directly by LoaderManagerImpl.dump and
    * by onCleared below.
    */
   public IntKeyMap loaders = new IntKeyMap();

   @Override
   public final void onCleared() {
      IntKeyMap loaderMap = this.loaders;
      int size = loaderMap.size;
      if (size > 0) {
         Objects.requireNonNull(loaderMap.values[0]);
         throw null;
      } else {
         Object[] values = loaderMap.values;

         for(int i = 0; i < size; ++i) {
            values[i] = null;
         }

         loaderMap.size = 0;
      }
   }
}
