package events.live

import androidx.lifecycle.MutableLiveData

/**
 * A value that observers are told of when it changes.
 */
class ObservableValue<T> : MutableLiveData<T>()
