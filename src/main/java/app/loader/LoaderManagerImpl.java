/*
 * Keeps its loaders in a LoaderViewModel taken from the owner's ViewModelStore and describes
 * itself with a short identity string.
 */
package app.loader;

import java.util.Objects;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStore;

import java.io.PrintWriter;

import loaders.BaseLoaderManager;

import androidx.lifecycle.ViewModelProvider;

public final class LoaderManagerImpl extends BaseLoaderManager {
   public final LifecycleOwner owner;
   public final LoaderViewModel viewModel;

   public LoaderManagerImpl(LifecycleOwner owner, ViewModelStore store) {
      this.owner = owner;
      // ViewModelProvider returns the LoaderViewModel already held in this store if there is one,
      // so managers built on the same store share one loaders map.
      this.viewModel = (LoaderViewModel)(new ViewModelProvider(store, LoaderViewModel.FACTORY)).get(LoaderViewModel.class);
   }

   @Override
   public final void dump(String prefix, PrintWriter writer) {
      LoaderViewModel model = this.viewModel;
      // The header is printed only when the map holds at least one loader.
      if (model.loaders.size > 0) {
         writer.print(prefix);
         writer.println("Loaders:");
         if (model.loaders.size > 0) {
            Objects.requireNonNull(model.loaders.values[0]);
            writer.print(prefix);
            writer.print("  #");
            writer.print(model.loaders.keys[0]);
            writer.print(": ");
            throw null;
         }
      }
   }

   @Override
   public final String toString() {
      // Produces for example "LoaderManager{1b6d3586 in MainActivity{4554617c}}", where both hex
      // values are identity hashes rather than equals-based hashes.
      StringBuilder builder = new StringBuilder(128);
      builder.append("LoaderManager{");
      builder.append(Integer.toHexString(System.identityHashCode(this)));
      builder.append(" in ");
      LifecycleOwner lifecycleOwner = this.owner;
      String suffix;
      if (lifecycleOwner == null) {
         suffix = "null";
      } else {
         String simpleName = lifecycleOwner.getClass().getSimpleName();
         if (simpleName.length() <= 0) {
            // anonymous classes have no simple name, so use the class name after the last dot
            simpleName = lifecycleOwner.getClass().getName();
            // For a name like app.ui.MainActivity$1 this leaves MainActivity$1; a name with no
            // dot, or with a dot only at index 0, is kept whole.
            int lastDot = simpleName.lastIndexOf('.');
            if (lastDot > 0) {
               simpleName = simpleName.substring(lastDot + 1);
            }
         }
         builder.append(simpleName);
         builder.append('{');
         suffix = Integer.toHexString(System.identityHashCode(lifecycleOwner));
      }
      builder.append(suffix);
      builder.append("}}");
      return builder.toString();
   }
}
