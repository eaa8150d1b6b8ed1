package util

import androidx.lifecycle.MutableLiveData
import app.config.LiveEvent

object FlowUtils {
    /** Posts value to target as a one-shot event (null dismisses a dialog). */
    @JvmStatic
    fun <T> emit(value: T?, target: MutableLiveData<LiveEvent<T>>) = target.postValue(LiveEvent(value))
}
