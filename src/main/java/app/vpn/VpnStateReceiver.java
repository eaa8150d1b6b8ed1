/*
 * Turns state broadcasts into actions for one of three targets, chosen by the constructor and
 * recorded in kind. Each broadcast carries an int "key" extra, mapped to a MessageType by
 * StateMessageMapper, and some carry a "content" string. The service target answers state requests
 * with a reply built from VpnServiceManager.state, stops or restarts the tunnel, or marks it
 * connecting; the tile target sets the tile's state string and active flag; the model target
 * updates VpnModel state, events, dialogs, the last-seen job, the saved username, alert sounds and
 * airplane-mode handling. Targets are held softly, and every branch returns without acting once
 * its target is gone.
 */
package app.vpn;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import message.MessageType;

import mapping.StateMessageMapper;

import model.ConfigMap;
import model.ConfigItem;
import config.Profile;
import config.ProfileCredentials;

import lastseen.LastSeenCoroutine;
import lastseen.LastSeenUpdater;

import tasks.DelayedTask;

import util.FlowUtils;

import app.config.LiveEvent;
import viewmodel.SaveUsernameCoroutine;
import app.config.VpnModel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.service.quicksettings.Tile;

import androidx.lifecycle.ViewModelKt;

import com.quatanix.R;
import com.quatanix.framework.service.QSTileService;
import com.velrifen.service.DtVpnService;
import com.velrifen.service.VpnServiceManager;

import java.lang.ref.SoftReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import device.DeviceFingerprint;

public final class VpnStateReceiver extends BroadcastReceiver {
  /**
   * 0 for the service, 1 for the tile, 2 for the model; onReceive sends 0 and 1 to their own cases
   * and any other value to the model branch.
   */
  public final int kind;
  /**
   * Soft, so a registered receiver does not by itself keep its target alive; the referent is cast
   * to the type that kind implies.
   */
  public final SoftReference ref;

  /**
   * The caller builds the reference; a null one is accepted, and the service branch checks for it.
   */
  public VpnStateReceiver(final SoftReference ref) {
    super();
    this.kind = 0;
    this.ref = ref;
  }

  public VpnStateReceiver(final QSTileService service) {
    super();
    this.kind = 1;
    this.ref = new SoftReference<>(service);
  }

  public VpnStateReceiver(final VpnModel vpnModel) {
    super();
    this.kind = 2;
    this.ref = new SoftReference<>(vpnModel);
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    switch (kind) {
      case 0:
        if (ref != null) {
            // The referent must be a VpnServiceCallbacks, and must also be a DtVpnService for the stop
            // case, or the cast throws.
            VpnServiceCallbacks vpnService = (VpnServiceCallbacks) ref.get();
            if (null != vpnService) {
                // A broadcast without "key" reads as 0 and is still mapped and switched on.
                int key = intent.getIntExtra("key", 0);
                MessageType messageType = StateMessageMapper.fromValue(key);
                // Goes through StateSwitchMap rather than raw ordinals; a type with no entry there
                // reads 0 and falls to default, so only request, stop, restart, starting and
                // no-network messages have any effect.
                switch (StateSwitchMap.messageTypeOrdinals[messageType.ordinal()]) {
                    case 1:
                        // Switching on a String throws NullPointerException if
                        // VpnServiceManager.state is null; any value other than the three listed
                        // replies not running.
                        switch (VpnServiceManager.state) {
                            case "CONNECTED":
                                MessageType.MSG_STATE_RUNNING.send(context, "");
                                break;
                            case "CONNECTING":
                                MessageType.MSG_STATE_STARTING.send(context, "");
                                break;
                            case "AUTH_ERROR":
                                MessageType.MSG_STATE_AUTH_FAILED.send(context, "");
                                break;
                            default:
                                MessageType.MSG_STATE_NOT_RUNNING.send(context, "");
                                break;
                        }
                        break;
                    case 2:
                        ((DtVpnService) vpnService).stopVpn();
                        break;
                    case 3:
                        VpnServiceManager.startTunnel();
                        break;
                    case 4:
                    case 5:
                        // Starting and no-network messages both show as CONNECTING, and the
                        // notification is refreshed so it reflects the new state at once.
                        VpnServiceManager.state = "CONNECTING";
                        VpnServiceManager.updateNotification();
                        break;
                    default:
                        break;
                }
            }
        }
      return;
      case 1:
        // The soft reference is read again below and may be cleared between the two reads, which
        // is why qsTileService is null-checked before each use.
        if (ref.get() != null) {
          QSTileService qsTileService = (QSTileService) ref.get();
          int key = intent.getIntExtra("key", 0);
          int ordinal = StateMessageMapper.fromValue(key).ordinal();
          // Matches raw MessageType ordinals, not StateSwitchMap labels, so these numbers, and
          // those in the model branch, change meaning if the enum's constants are reordered.
          switch (ordinal) {
            case 2:
            case 5:
              if (qsTileService != null) {
                // The state string is set before updateTile is called with the matching tile
                // state.
                qsTileService.state = "CONNECTED";
              }

              if (qsTileService != null) {
                qsTileService.updateTile(Tile.STATE_ACTIVE);
              }

              return;
            case 3:
            case 12:
              if (qsTileService != null) {
                qsTileService.state = "DISCONNECTED";
              }

              if (qsTileService != null) {
                qsTileService.updateTile(Tile.STATE_INACTIVE);
              }

              return;
            case 4:
            case 7:
            case 9:
            case 14:
              // These messages keep the tile active but with state CONNECTING, so only ordinals 3
              // and 12 turn it inactive.
              if (qsTileService != null) {
                qsTileService.state = "CONNECTING";
              }

              if (qsTileService != null) {
                qsTileService.updateTile(Tile.STATE_ACTIVE);
              }

              return;
            default:
              return;
          }
        }

        return;

      default:
        // Any kind other than 0 or 1 lands here, so the referent must be a VpnModel or the cast
        // throws ClassCastException.
        VpnModel vpnModel = (VpnModel) ref.get();
        if (vpnModel == null) {
          return;
        }

        LastSeenUpdater lastSeenUpdater = vpnModel.lastSeenUpdater;
        int key = intent.getIntExtra("key", 0);
        // May be null; only ordinals 15 and 17 read it.
        String content = intent.getStringExtra("content");
        switch (StateMessageMapper.fromValue(key).ordinal()) {
          case 2:
            // Ordinal 2 only sets the state; the dialogs, events, username save, last-seen job and
            // sound belong to ordinal 5.
            vpnModel.setState("CONNECTED");
            return;
          // Disconnection cancels the last-seen job and clears the field, so the next connect
          // launches a fresh one; a start still pending has ended.
          case 3:
          case 6:
          case 12:
            {
              // The disconnected event fires before the state changes, and afterStopped runs last,
              // once the last-seen job is gone.
              vpnModel.disconnectedEvent.setValue(new LiveEvent(null));
              vpnModel.setState("DISCONNECTED");
              Job job = lastSeenUpdater.job;
              if (job != null) {
                job.cancel((CancellationException) null);
              }

              lastSeenUpdater.job = null;
              vpnModel.afterStopped();
              return;
            }
          case 4:
            vpnModel.setState("CONNECTING");
            return;
          case 5:
            {
              // Emitting null into both dialog flows comes first, before the connected event and
              // state.
              FlowUtils.emit(null, vpnModel.connectingDialog);
              FlowUtils.emit(null, vpnModel.errorDialog);
              vpnModel.connectedEvent.setValue(new LiveEvent(null));
              vpnModel.setState("CONNECTED");
              // Defaults to "", so a first connection with any non-empty username counts as
              // changed and launches a save.
              String savedUsername =
                  vpnModel.preferences.getString("CURRENT_USERNAME_SAVE_IN_SERVER", "");
              // serverCredentials is read without a null check, so the repository must return an
              // object here.
              ProfileCredentials serverCredentials = vpnModel.credentialsRepository.get();
              Profile profile = vpnModel.profileRepository.getSelected();
              ProfileCredentials profileCredentials = profile != null ? profile.credentials : null;
              // Profile username first, then the server's, then the profile login, then the server's.
              String username = "";
              // Example: a profile with login "x" and no username, plus server username "y", gives
              // "y", because any username outranks any login; if all four are null, username stays
              // "".
              if (profileCredentials != null && profileCredentials.username != null) {
                username = profileCredentials.username;
              } else if (serverCredentials.username != null) {
                username = serverCredentials.username;
              } else if (profileCredentials != null && profileCredentials.login != null) {
                username = profileCredentials.login;
              } else if (serverCredentials.login != null) {
                username = serverCredentials.login;
              }
              String deviceId = DeviceFingerprint.of(vpnModel.getAppContext());
              if (!Intrinsics.areEqual(savedUsername, username)) {
                // Only when the username differs, the save runs on the IO dispatcher in the view
                // model scope, so it is cancelled when the model is cleared.
                CoroutineScope scope = ViewModelKt.getViewModelScope(vpnModel);
                BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                    new SaveUsernameCoroutine(vpnModel, deviceId, username, null));
              }
              // Only a value equal to Boolean.TRUE enables the job; a string "true", or a missing
              // key that takes the false default, does not.
              Object lastSeenEnabled =
                  vpnModel.getConfig().getOrDefault("APP_UPDATE_LAST_SEEN_ENABLED", false).value;
              if (Intrinsics.areEqual(lastSeenEnabled, Boolean.TRUE)) {
                // lastSeenUpdater.job holds at most one job. A new one is launched only when none
                // is stored or job.isActive() returns false.
                Job job = lastSeenUpdater.job;
                if (job == null || !job.isActive()) {
                  lastSeenUpdater.job = BuildersKt.launch(lastSeenUpdater.scope, EmptyCoroutineContext.INSTANCE,
                      CoroutineStart.DEFAULT, new LastSeenCoroutine(lastSeenUpdater, null));
                }
              }
              // Runs after the state change and any job start, but before the sound.
              vpnModel.afterConnected();
              Object alertSound = vpnModel.getConfig().getOrDefault("APP_ALERT_SOUND_ENABLED", false).value;
              if (Intrinsics.areEqual(alertSound, Boolean.TRUE)) {
                // sound played on connection
                MediaPlayer player = MediaPlayer.create(context, R.raw.connected);
                if (player != null) {
                  // The player is released once the sound has played.
                  player.setOnCompletionListener(MediaPlayer::release);
                  player.start();
                }
              }
              return;
            }
          case 7:
            vpnModel.setState("AUTH");
            return;
          case 9:
            {
              vpnModel.setState("AUTH_FAILED");
              // Posted rather than set, so observers receive it on a later main-thread pass.
              vpnModel.authFailedEvent.postValue(new LiveEvent(null));
              vpnModel.afterStopped();
              Object alertSound = vpnModel.getConfig().getOrDefault("APP_ALERT_SOUND_ENABLED", false).value;
              if (Intrinsics.areEqual(alertSound, Boolean.TRUE)) {
                // sound played on authentication failure
                MediaPlayer player = MediaPlayer.create(context, R.raw.auth_failed);
                if (player != null) {
                  // The player is released once the sound has played.
                  player.setOnCompletionListener(MediaPlayer::release);
                  player.start();
                }
              }
              return;
            }
          case 11:
            vpnModel.setState("STOPPING");
            return;
          case 14:
            vpnModel.setState("NO_NETWORK");
            return;
          case 15:
            // A log message without content is dropped before any of the three updates.
            if (content == null) {
              return;
            }
            vpnModel.logMessages.setValue(content);
            // The line goes into the log the screens show, and the page is told.
            vpnModel.logRepository.append(content);
            vpnModel.newLogEvent.setValue(new LiveEvent(null));
            return;
          case 16:
            {
              // With the option off or missing, the message is ignored before anything is logged.
              Object airplaneMode = vpnModel.getConfig().getOrDefault("APP_AIRPLANE_MODE", false).value;
              if (!Intrinsics.areEqual(airplaneMode, Boolean.TRUE)) {
                return;
              }
              vpnModel.logger.log("LBL_FORCE_AIRPLANE_MODE_TOGGLE");
              // With access already granted the toggle happens at once; otherwise the user is
              // prompted and DelayedTask(1, vpnModel) is scheduled.
              if (Intrinsics.areEqual(vpnModel.airplaneModeAccess.getValue(), Boolean.TRUE)) {
                vpnModel.toggleAirplaneMode();
                return;
              }
              vpnModel.airplaneModePrompt.setValue(new LiveEvent(Boolean.TRUE));
              ConfigMap config = vpnModel.getConfig();
              ConfigItem timeout = config.get("APP_AIRPLANE_MODE_TIMEOUT");
              // timeout is configured in seconds, defaulting to one
              long delay = (timeout != null ? ((Number) timeout.value).intValue() : 1) * 1000L;
              // The task still runs after shutdown, and its thread ends with it.
              ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
              timer.schedule(new DelayedTask(1, vpnModel), delay, TimeUnit.MILLISECONDS);
              timer.shutdown();
              return;
            }
          case 17:
            // Only the exact string "1" gives true; null, "0" or "true" give false.
            boolean flag = Intrinsics.areEqual(content, "1");
            vpnModel.contentFlag.setValue(flag);
            return;
          case 18:
            // Posted, so observers see it on a later main-thread pass rather than at once.
            vpnModel.sessionEvent.postValue(new LiveEvent(null));
            return;
          case 19:
            // Ordinals 19 to 23 each just emit null into their own flow.
            FlowUtils.emit(null, vpnModel.refreshEvent);
            return;
          case 20:
            FlowUtils.emit(null, vpnModel.reloadEvent);
            return;
          case 21:
            FlowUtils.emit(null, vpnModel.updateEvent);
            return;
          case 22:
            FlowUtils.emit(null, vpnModel.notifyEvent);
            return;
          case 23:
            FlowUtils.emit(null, vpnModel.closeEvent);
            return;
          default:
            return;
        }
    }
  }
}
