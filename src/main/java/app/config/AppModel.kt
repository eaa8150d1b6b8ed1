package app.config

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.text.LocalTextRepository
import app.text.Text
import app.text.TextServiceClient
import app.text.TextsRequest
import app.text.VersionRequest
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import model.ConfigMap

/** The app's texts (label → text) that the screens show, kept up to date from the text service. */
class AppModel(val repository: LocalTextRepository, private val textService: TextServiceClient, name: String) : ViewModel() {
    val stringsLiveData = MutableLiveData<ConfigMap>(repository.stringResources())
    val eventLiveData = MutableLiveData<LiveEvent<String>>()

    // The version the text service reported last; saved with the texts it goes with.
    private var textVersion = 0L

    fun checkAppTextUpdate(name: String): Boolean {
        textVersion = textService.getVersion(VersionRequest.newBuilder().setApp(name).build()).version
        return textVersion > repository.version()
    }

    fun loadAppTexts(name: String): List<Text> = textService.getTexts(TextsRequest.newBuilder().setApp(name).build()).textsList

    fun saveAppTexts(texts: List<Text>) = repository.saveTexts(texts, textVersion)

    // At start-up the app's texts are brought up to date; a failed update check ends up in the log.
    init {
        viewModelScope.launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }) { TextUpdateCoroutine(this@AppModel, name)() }
    }
}
