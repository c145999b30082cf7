/*
 * ViewModel factory that keeps an int mode but ignores both the mode and the requested class,
 * returning a new LoaderViewModel from every create call.
 */
package factory;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.loader.LoaderViewModel;

/**
 * Mode 1 creates the LoaderViewModel.
 */
public final class ModelFactory implements ViewModelProvider.Factory {
    public final int mode;

    public ModelFactory(int mode) {
        this.mode = mode;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        return (T) new LoaderViewModel();
    }
}
