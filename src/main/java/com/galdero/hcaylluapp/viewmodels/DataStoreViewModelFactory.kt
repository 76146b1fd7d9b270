/*
 * Gives ViewModelProvider a DataStoreViewModel built from the Application and DataStoreManager it
 * holds, whatever model class is asked for.
 */
package com.galdero.hcaylluapp.viewmodels

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galdero.hcaylluapp.core.data.DataStoreManager

/**
 * Creates the DataStoreViewModel, which needs the Application and the DataStoreManager.
 */
class DataStoreViewModelFactory(
    private val application: Application,
    private val repository: DataStoreManager
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast is unchecked, because the same model type is built for every modelClass.
        return DataStoreViewModel(application, repository) as T
    }
}
