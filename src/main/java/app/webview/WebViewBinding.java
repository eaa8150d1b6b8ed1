/*
 * Binds five models to one WebView and passes their changes into the page as JavaScript calls.
 * Each setter stores a model and sets one dirty bit, and onFieldChange turns a change in an
 * observed LiveData into one of bits 0 to 10. executeBindings takes and clears all bits under the
 * object lock, re-registers the LiveData sources whose masks match and reads their values. Each
 * unhandled LiveEvent is consumed once and reported through two page functions, a listener name
 * and an event name, and every call is wrapped in try/catch so that a missing function only logs.
 * When the layout mask matches, the layout string from the config map goes to WebViewUpdater
 * together with all models.
 */
package app.webview;

import app.config.AppModel;
import app.config.ConfigModel;
import app.config.ConfigViewModel;
import app.config.ErrorMessage;
import app.config.ErrorModel;
import app.config.LiveEvent;
import app.config.VpnModel;

import binding.BindingBase;
import util.JsStrings;
import account.UserInfo;
import layout.WebViewUpdater;
import model.ConfigItem;
import model.ConfigMap;

import com.quatanix.R;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * BindingBase supplies updateRegistration and requestRebind. The id given with each
 * updateRegistration call here is the same id that onFieldChange maps to a dirty bit.
 */
public final class WebViewBinding extends BindingBase {
    private AppModel appModel;
    /**
     * Bit n, for n from 0 to 10, marks a change in the LiveData registered under id n. Bits 11 to
     * 15 mark a replaced model. In this class the field is only read and written inside
     * synchronized (this).
     */
    public long dirtyFlags;
    /**
     * Set through setDialogHelper. In this class it is only passed on to WebViewUpdater.
     */
    public ErrorModel errorModel;
    /**
     * Holds the ConfigViewModel from setConfigViewModel. Its message, error and toast LiveData are
     * registered under ids 0, 4 and 10.
     */
    public ConfigViewModel userModel;
    /**
     * Its configMap LiveData is registered under id 8 and is the only source of the layout value.
     */
    private ConfigModel configModel;
    /**
     * Supplies the LiveData registered under ids 1, 2, 3, 5, 6, 7 and 9.
     */
    private VpnModel vpnModel;
    public final WebView webView;
    public static final int DEFAULT_ID;


    public WebViewBinding(View view, WebView webView) {
        // The 11 matches the ids 0 to 10 that onFieldChange turns into bits.
        super(view, 11);
        this.webView = webView;
    }

    /** The web panel's main layout: one WebView. */
    public static WebViewBinding inflate(LayoutInflater inflater) {
        // The layout's root is cast to WebView, so the root of activity_main_web must be a WebView
        // or a ClassCastException is thrown. The same object then serves as both the binding root
        // and webView.
        View root = inflater.inflate(R.layout.activity_main_web, null, false);
        return new WebViewBinding(root, (WebView) root);
    }

    // Each variable has its dirty bit (11 to 15); the layout block and the blocks that read the
    // variable run again for it.
    private void setDirty(long bit) {
        // The lock keeps this read-modify-write from losing a bit that onFieldChange sets, or that
        // executeBindings clears, at the same moment.
        synchronized (this) {
            this.dirtyFlags |= bit;
        }
        // Called after the lock is released, when the bit is already set.
        requestRebind();
    }

    public void setConfigModel(ConfigModel configModel) {
        this.configModel = configModel;
        // 2048 is bit 11. It falls inside the layout mask 129280, so the next pass re-reads
        // APP_LAYOUT_WEBVIEW and calls WebViewUpdater. No event block's mask contains it.
        setDirty(2048);
    }

    public void setConfigViewModel(ConfigViewModel configViewModel) {
        this.userModel = configViewModel;
        // 4096 is bit 12. Besides the layout block it matches mask 69633, so the next pass calls
        // the page's config click and new default config functions.
        setDirty(4096);
    }

    public void setAppModel(AppModel appModel) {
        this.appModel = appModel;
        // 8192 (bit 13) falls only inside the layout mask, so a new AppModel only reaches
        // WebViewUpdater.
        setDirty(8192);
    }

    public void setDialogHelper(ErrorModel dialogHelper) {
        this.errorModel = dialogHelper;
        // 16384 (bit 14) likewise triggers only the layout block.
        setDirty(16384);
    }

    public void setVpnModel(VpnModel vpnModel) {
        this.vpnModel = vpnModel;
        // 32768 (bit 15) is in the layout mask and in all nine event masks from 98306 to 99328. A
        // new VpnModel therefore re-registers every event source, including the config view
        // model's error and toast data, and sends the VPN state again.
        setDirty(32768);
    }

    public ConfigModel getConfigModel() {
        return configModel;
    }

    public ConfigViewModel getConfigViewModel() {
        return userModel;
    }

    public AppModel getAppModel() {
        return appModel;
    }

    public ErrorModel getDialogHelper() {
        return errorModel;
    }

    public VpnModel getVpnModel() {
        return vpnModel;
    }

    @Override
    public final boolean onFieldChange(int id, int fieldId, Object obj) {
        // Id n selects bit 1 << n; for example, id 5 (the VPN dialog event) sets 32. Only fieldId
        // 0 counts. Any other fieldId, or an id outside 0 to 10, returns false and leaves the
        // flags unchanged. Unlike setDirty, this method does not request a rebind.
        switch (id) {
            case 0: {
                if (fieldId == 0) {
                    synchronized (this) {
                        this.dirtyFlags = 1 | this.dirtyFlags;
                    }
                    return true;
                }
                break;
            }
            case 1: {
                if (fieldId == 0) {
                    synchronized (this) {
                        this.dirtyFlags = 2 | this.dirtyFlags;
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (fieldId == 0) {
                    synchronized (this) {
                        this.dirtyFlags = 4 | this.dirtyFlags;
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (fieldId == 0) {
                    synchronized (this) {
                        this.dirtyFlags = 8 | this.dirtyFlags;
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (fieldId == 0) {
                    synchronized (this) {
                        this.dirtyFlags = 16 | this.dirtyFlags;
                    }
                    return true;
                }
                break;
            }
            case 5: {
                if (fieldId == 0) {
                    synchronized (this) {
                        this.dirtyFlags = 32 | this.dirtyFlags;
                    }
                    return true;
                }
                break;
            }
            case 6: {
                if (fieldId == 0) {
                    synchronized (this) {
                        this.dirtyFlags = 64 | this.dirtyFlags;
                    }
                    return true;
                }
                break;
            }
            case 7: {
                if (fieldId == 0) {
                    synchronized (this) {
                        this.dirtyFlags = 128 | this.dirtyFlags;
                    }
                    return true;
                }
                break;
            }
            case 8: {
                if (fieldId == 0) {
                    synchronized (this) {
                        this.dirtyFlags = 256 | this.dirtyFlags;
                    }
                    return true;
                }
                break;
            }
            case 9: {
                if (fieldId == 0) {
                    synchronized (this) {
                        this.dirtyFlags = 512 | this.dirtyFlags;
                    }
                    return true;
                }
                break;
            }
            case 10: {
                if (fieldId == 0) {
                    synchronized (this) {
                        this.dirtyFlags = 1024 | this.dirtyFlags;
                    }
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    @Override
    public final void executeBindings() {
        long dirty;
        // Taking and clearing the flags under the lock means a change arriving during this pass
        // sets a fresh bit for the next pass instead of being wiped.
        synchronized (this) {
            dirty = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        // The fields are copied once, so the whole pass works on one set of models even if a
        // setter runs meanwhile.
        ConfigModel configModel = this.configModel;
        ConfigViewModel configViewModel = this.userModel;
        AppModel appModel = this.appModel;
        ErrorModel errorModel = this.errorModel;
        VpnModel vpnModel = this.vpnModel;
        // 129280 covers bit 8 (the config map) and bits 11 to 16. The layout is therefore re-read
        // when the map changes or when any model is replaced.
        long layoutDirty = dirty & 129280;
        String layout = null;
        if (layoutDirty != 0) {
            MutableLiveData configData = configModel != null ? configModel.configMap : null;
            // Ties configMap to id 8, which onFieldChange maps to bit 8. With no model, null is
            // registered.
            updateRegistration(8, configData);
            ConfigMap configMap = configData != null ? (ConfigMap) configData.getValue() : null;
            // A missing model, map value or APP_LAYOUT_WEBVIEW entry leaves layout null, and null
            // is still passed to WebViewUpdater.
            ConfigItem layoutItem = configMap != null ? configMap.get("APP_LAYOUT_WEBVIEW") : null;
            if (layoutItem != null) {
                layout = (String) layoutItem.value;
            }
        }
        // 69633 is bits 0, 12 and 16, all of them inside 129281, so this condition holds exactly
        // when one of those three bits is set. The message value itself is never read.
        if ((dirty & 129281) != 0 && (dirty & 69633) != 0) {
            MutableLiveData configEventData = configViewModel != null ? configViewModel.getMessageLiveData() : null;
            updateRegistration(0, configEventData);
        }
        String vpnState;
        LiveEvent userModelEvent;
        LiveEvent vpnStoppedEvent;
        LiveEvent errorToastEvent;
        LiveEvent messageErrorEvent;
        LiveEvent newLogEvent;
        LiveEvent vpnStartedEvent;
        LiveEvent checkUserStartedEvent;
        LiveEvent successToastEvent;
        // 131070 is bits 1 to 16. Each inner mask is one source bit plus bits 15 and 16; for
        // example, 98306 = 2 + 32768 + 65536. A source is therefore re-registered and re-read when
        // it changed itself or when bit 15 or 16 is set.
        if ((dirty & 131070) != 0) {
            if ((dirty & 98306) != 0) {
                MutableLiveData vpnStateData = vpnModel != null ? vpnModel.vpnState : null;
                updateRegistration(1, vpnStateData);
                vpnState = vpnStateData != null ? (String) vpnStateData.getValue() : null;
            } else {
                vpnState = null;
            }
            if ((dirty & 98308) != 0) {
                MutableLiveData userModelData = vpnModel != null ? vpnModel.checkUserModelEvent : null;
                updateRegistration(2, userModelData);
                userModelEvent = userModelData != null ? (LiveEvent) userModelData.getValue() : null;
            } else {
                userModelEvent = null;
            }
            if ((dirty & 98312) != 0) {
                MutableLiveData vpnStoppedData = vpnModel != null ? vpnModel.disconnectedEvent : null;
                updateRegistration(3, vpnStoppedData);
                vpnStoppedEvent = vpnStoppedData != null ? (LiveEvent) vpnStoppedData.getValue() : null;
            } else {
                vpnStoppedEvent = null;
            }
            if ((dirty & 98320) != 0) {
                MutableLiveData errorToastData = configViewModel != null ? configViewModel.getErrorLiveData() : null;
                updateRegistration(4, errorToastData);
                errorToastEvent = errorToastData != null ? (LiveEvent) errorToastData.getValue() : null;
            } else {
                errorToastEvent = null;
            }
            if ((dirty & 98336) != 0) {
                MutableLiveData messageErrorData = vpnModel != null ? vpnModel.dialogEvent : null;
                updateRegistration(5, messageErrorData);
                messageErrorEvent = messageErrorData != null ? (LiveEvent) messageErrorData.getValue() : null;
            } else {
                messageErrorEvent = null;
            }
            if ((dirty & 98368) != 0) {
                MutableLiveData newLogData = vpnModel != null ? vpnModel.newLogEvent : null;
                updateRegistration(6, newLogData);
                newLogEvent = newLogData != null ? (LiveEvent) newLogData.getValue() : null;
            } else {
                newLogEvent = null;
            }
            if ((dirty & 98432) != 0) {
                MutableLiveData vpnStartedData = vpnModel != null ? vpnModel.connectedEvent : null;
                updateRegistration(7, vpnStartedData);
                vpnStartedEvent = vpnStartedData != null ? (LiveEvent) vpnStartedData.getValue() : null;
            } else {
                vpnStartedEvent = null;
            }
            if ((dirty & 98816) != 0) {
                MutableLiveData checkUserStartedData = vpnModel != null ? vpnModel.checkUserStartedEvent : null;
                updateRegistration(9, checkUserStartedData);
                checkUserStartedEvent = checkUserStartedData != null ? (LiveEvent) checkUserStartedData.getValue() : null;
            } else {
                checkUserStartedEvent = null;
            }
            if ((dirty & 99328) != 0) {
                MutableLiveData successToastData = configViewModel != null ? configViewModel.getToastLiveData() : null;
                updateRegistration(10, successToastData);
                successToastEvent = successToastData != null ? (LiveEvent) successToastData.getValue() : null;
            } else {
                successToastEvent = null;
            }
        } else {
            // Java requires every local to be assigned. With none of bits 1 to 16 set, no block
            // below reads these values.
            checkUserStartedEvent = null;
            successToastEvent = null;
            vpnStartedEvent = null;
            vpnState = null;
            errorToastEvent = null;
            messageErrorEvent = null;
            userModelEvent = null;
            vpnStoppedEvent = null;
            newLogEvent = null;
        }
        if ((dirty & 98816) != 0) {
            WebView webView = this.webView;
            // Checking hasBeenHandled and then calling getContentIfNotHandled consumes the event.
            // A later pass triggered by another bit then does not call the page again for the same
            // event. The blocks below follow the same pattern.
            if (checkUserStartedEvent != null && !checkUserStartedEvent.hasBeenHandled) {
                checkUserStartedEvent.getContentIfNotHandled();
                webView.evaluateJavascript("javascript:try { dtCheckUserStartedListener() } catch(e) { console.log(e) }", null);
                webView.evaluateJavascript("javascript:try { DtCheckUserStartedEvent() } catch(e) { console.log(e) }", null);
            }
        }
        if ((dirty & 98308) != 0) {
            WebView webView = this.webView;
            if (userModelEvent != null && !userModelEvent.hasBeenHandled) {
                // The content is cast to UserInfo. A null result sends a null userJson to
                // JsStrings.concat.
                UserInfo userInfo = (UserInfo) userModelEvent.getContentIfNotHandled();
                String userJson;
                if (userInfo != null) {
                    HashMap map = new HashMap();
                    map.put("username", userInfo.username);
                    // %02d in the English locale pads to two digits, so 3 becomes 03 while 120
                    // stays 120. These fields must have integer types, or String.format throws.
                    map.put("count_connections", String.format(Locale.ENGLISH, "%02d", userInfo.countConnections));
                    map.put("limit_connections", String.format(Locale.ENGLISH, "%02d", userInfo.limitConnections));
                    map.put("expiration_date", userInfo.expirationDate);
                    map.put("expiration_days", String.format(Locale.ENGLISH, "%02d", userInfo.expirationDays));
                    // The HashMap leaves the key order in the JSON unspecified. escapeJs then
                    // prepares the text for the single-quoted argument, so a value a'b appears as
                    // a\'b.
                    userJson = escapeJs(new JSONObject(map).toString());
                } else {
                    userJson = null;
                }
                webView.evaluateJavascript("javascript:try { " + JsStrings.concat("dtCheckUserModelListener('", userJson, "')") + " } catch(e) { console.log(e) }", null);
                webView.evaluateJavascript("javascript:try { " + JsStrings.concat("DtCheckUserModelEvent('", userJson, "')") + " } catch(e) { console.log(e) }", null);
            }
        }
        if ((dirty & 69633) != 0) {
            WebView webView = this.webView;
            // These calls check no event value, so they run on every pass in which bit 0, 12 or 16
            // is set.
            webView.evaluateJavascript("javascript:try { dtConfigClickListener() } catch(e) { console.log(e) }", null);
            webView.evaluateJavascript("javascript:try { DtNewDefaultConfigEvent() } catch(e) { console.log(e) }", null);
        }
        if ((dirty & 98336) != 0) {
            WebView webView = this.webView;
            if (messageErrorEvent != null && !messageErrorEvent.hasBeenHandled) {
                ErrorMessage errorMessage = (ErrorMessage) messageErrorEvent.getContentIfNotHandled();
                String errorJson;
                if (errorMessage != null) {
                    // JSON quoting runs before escapeJs. A content a"b is quoted to "a\"b",
                    // escapeJs doubles the backslash, and the JS literal reads it back as the
                    // valid JSON "a\"b".
                    errorJson = escapeJs("{\"content\": " + JSONObject.quote(String.valueOf(errorMessage.content)) + ", \"title\": " + JSONObject.quote(String.valueOf(errorMessage.title)) + "}");
                } else {
                    errorJson = null;
                }
                webView.evaluateJavascript("javascript:try { " + JsStrings.concat("dtMessageErrorListener('", errorJson, "')") + " } catch(e) { console.log(e) }", null);
                webView.evaluateJavascript("javascript:try { " + JsStrings.concat("DtMessageErrorEvent('", errorJson, "')") + " } catch(e) { console.log(e) }", null);
            }
        }
        if ((dirty & 98368) != 0) {
            WebView webView = this.webView;
            if (newLogEvent != null && !newLogEvent.hasBeenHandled) {
                newLogEvent.getContentIfNotHandled();
                webView.evaluateJavascript("javascript:try { dtOnNewLogListener() } catch(e) { console.log(e) }", null);
                webView.evaluateJavascript("javascript:try { DtNewLogEvent() } catch(e) { console.log(e) }", null);
            }
        }
        if ((dirty & 98320) != 0) {
            WebView webView = this.webView;
            if (errorToastEvent != null && !errorToastEvent.hasBeenHandled) {
                // The content is cast to String and may be null, in which case escapeJs returns
                // null.
                String message = escapeJs((String) errorToastEvent.getContentIfNotHandled());
                webView.evaluateJavascript("javascript:try { " + JsStrings.concat("dtShowErrorToastListener('", message, "')") + " } catch(e) { console.log(e) }", null);
                webView.evaluateJavascript("javascript:try { " + JsStrings.concat("DtErrorToastEvent('", message, "')") + " } catch(e) { console.log(e) }", null);
            }
        }
        if ((dirty & 99328) != 0) {
            WebView webView = this.webView;
            if (successToastEvent != null && !successToastEvent.hasBeenHandled) {
                String message = escapeJs((String) successToastEvent.getContentIfNotHandled());
                webView.evaluateJavascript("javascript:try { " + JsStrings.concat("dtShowSuccessToastListener('", message, "')") + " } catch(e) { console.log(e) }", null);
                webView.evaluateJavascript("javascript:try { " + JsStrings.concat("DtSuccessToastEvent('", message, "')") + " } catch(e) { console.log(e) }", null);
            }
        }
        if ((dirty & 98432) != 0) {
            WebView webView = this.webView;
            if (vpnStartedEvent != null && !vpnStartedEvent.hasBeenHandled) {
                vpnStartedEvent.getContentIfNotHandled();
                webView.evaluateJavascript("javascript:try { dtVpnStartedSuccessListener() } catch(e) { console.log(e) }", null);
                webView.evaluateJavascript("javascript:try { DtVpnStartedSuccessEvent() } catch(e) { console.log(e) }", null);
            }
        }
        // Unlike the events, the state is sent on every pass in which bit 1, 15 or 16 is set, even
        // if it did not change.
        if ((dirty & 98306) != 0) {
            WebView webView = this.webView;
            // Plain string concatenation writes a null state as dtVpnStateListener('null').
            String stateCall = "dtVpnStateListener('" + vpnState + "')";
            webView.evaluateJavascript("javascript:try { " + stateCall + " } catch(e) { console.log(e) }", null);
            webView.evaluateJavascript("javascript:try { " + JsStrings.concat("DtVpnStateEvent('", vpnState, "')") + " } catch(e) { console.log(e) }", null);
        }
        if ((dirty & 98312) != 0) {
            WebView webView = this.webView;
            if (vpnStoppedEvent != null && !vpnStoppedEvent.hasBeenHandled) {
                vpnStoppedEvent.getContentIfNotHandled();
                webView.evaluateJavascript("javascript:try { dtVpnStoppedSuccessListener() } catch(e) { console.log(e) }", null);
                webView.evaluateJavascript("javascript:try { DtVpnStoppedSuccessEvent() } catch(e) { console.log(e) }", null);
            }
        }
        // Runs last, after all event calls, and receives the local copies of every model.
        if (layoutDirty != 0) {
            WebViewUpdater.update(this.webView, layout, vpnModel, configViewModel, configModel, appModel, errorModel);
        }
    }

    // Escapes text so it can be placed inside a single-quoted JavaScript string literal.
    private static String escapeJs(String text) {
        // Null is passed through, so callers hand null on to JsStrings.concat.
        if (text == null) {
            return null;
        }
        // Backslashes are doubled first. Doing it later would also double the backslashes added
        // for quotes and line breaks, so it's would become it\\'s and end the literal early.
        // Double quotes stay as they are, which works inside single quotes.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public final boolean hasPendingBindings() {
        // This is true while any dirty bit is still set, including bits 11 to 16, which this class
        // sets in its setters.
        synchronized (this) {
            // Uses the same lock as the writers, so the long is never read while another thread is
            // partway through updating it.
            return this.dirtyFlags != 0;
        }
    }

    static {
        DEFAULT_ID = 0;
    }
}
